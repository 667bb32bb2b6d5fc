package info.zenromex.theotown.stages.cityinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.components.BudgetItem;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.desktop.HeadlessGame;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.components.Loan;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.util.Setter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A loan taken and paid back half way through, with the calls LoanCityInfo makes on the budget.
 */
public class LoanCityInfoTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	@Test
	public void takesAndPaysBackLoan() {
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName("Loans");
		generator.setSize(MapSize.SMALL);
		City city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		// Components 0 and 1 are cast to DefaultBudget and DefaultDate; any other order throws
		// ClassCastException.
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		long estate = budget.getEstate();

		// the offer row: 20 000 now, 240 a month for 96 months
		assertTrue(budget.canAddLoan());
		Loan loan = budget.addLoan(96, 20000, 240);
		// The whole 20 000 is credited at once.
		assertEquals(estate + 20000, budget.getEstate());
		long monthly = 0;
		for (BudgetItem item : budget.getSpendingItems(false)) {
			if (item.getNameId() == 1419) {
				monthly = item.getAmount();
			}
		}
		// Spending items carry negative amounts: 240 a month shows as -240.
		assertEquals(-240, monthly);

		// the loan row's pay-back icon, 48 months later: the pay-back sum runs from 20 000 on the
		// first day down to 0 on the last, so half of it is left
		((DefaultDate) city.getComponent(1)).setAbsoluteDay(loan.getIssuedDay() + 48 * 30);
		long price = budget.getLoanPayBackPrice(loan);
		// 20 000 × 48 / 96 = 10 000.
		assertEquals(10000, price);
		assertTrue(budget.canSpend(price));
		budget.payBackLoan(loan);
		// 20 000 taken in, 10 000 paid back, so the estate ends 10 000 higher.
		assertEquals(estate + 10000, budget.getEstate());
		assertTrue(budget.getLoans().isEmpty());
	}
}
