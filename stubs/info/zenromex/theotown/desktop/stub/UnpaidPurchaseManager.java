// Stands in for the store's billing service (gdx-pay PurchaseManager).
package info.zenromex.theotown.desktop.stub;

import com.badlogic.gdx.pay.GdxPayException;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import info.zenromex.theotown.crossplatform.TheoTown;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A store where nothing gets paid: every purchase ends unpaid, restoring finds nothing and no item
 * has store information. Only a test's own call to {@link #setPaid(String)} makes an item paid;
 * the program never calls it.
 */
public class UnpaidPurchaseManager implements PurchaseManager {

	private final Set<String> paid = new LinkedHashSet<>();
	private PurchaseObserver observer;

	@Override
	public String storeName() {
		return "Desktop";
	}

	@Override
	public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
		this.observer = observer;
		observer.handleInstall();
	}

	@Override
	public boolean installed() {
		return observer != null;
	}

	@Override
	public void dispose() {
		observer = null;
	}

	@Override
	public void purchase(String identifier) {
		if (paid.contains(identifier)) {
			observer.handlePurchase(transaction(identifier));
		} else {
			TheoTown.runtimeFeatures.showToast("Payment not completed: " + identifier);
			observer.handlePurchaseError(new GdxPayException("Not paid: " + identifier));
		}
	}

	@Override
	public void purchaseRestore() {
		List<Transaction> transactions = new ArrayList<>();
		for (String identifier : paid) {
			transactions.add(transaction(identifier));
		}
		observer.handleRestore(transactions.toArray(new Transaction[0]));
	}

	@Override
	public Information getInformation(String identifier) {
		// Every identifier gives UNAVAILABLE here, whereas gdx-pay's store-backed managers give
		// the product information fetched from the store.
		return Information.UNAVAILABLE;
	}

	/**
	 * For tests only: later purchases and restores of identifier succeed.
	 */
	public void setPaid(String identifier) {
		paid.add(identifier);
	}

	private Transaction transaction(String identifier) {
		Transaction transaction = new Transaction();
		transaction.setIdentifier(identifier);
		transaction.setStoreName(storeName());
		transaction.setOrderId("test-" + identifier);
		transaction.setTransactionData("test-" + identifier);
		transaction.setPurchaseTime(new Date());
		return transaction;
	}
}
