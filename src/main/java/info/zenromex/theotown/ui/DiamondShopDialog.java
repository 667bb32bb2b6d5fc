/*
 * Lists the purchasable diamond packs and starts a store purchase for the one clicked. The
 * constructor asks InAppHandler to fetch, gathers the packs through getPacks and remembers the
 * best-value pack. It then places the packs two per GroupItem row. Each Pack item draws its own
 * tile from its FeatureDraft and calls buy on a click. buy's callback credits the pack through
 * GameHandler, counts the purchase and logs it.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.InAppHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.ui.listitem.GroupItem;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shop of the diamond packs in rows of two, with the store prices InAppHandler fetched. A click
 * buys the pack through the platform billing; the pack with the most diamonds per cent is marked
 * as best value.
 */
public class DiamondShopDialog extends Dialog {
	private final Stapel2DGameContext context;
	/**
	 * Stays null when no pack has a positive microPrice, and then no tile is marked; draw compares
	 * against it by identity.
	 */
	private FeatureDraft bestValue;

	public DiamondShopDialog(Master gui, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		super(Resources.ICON_DIAMOND, context.translate(1006), "", 300, 285, gui);
		this.context = context;
		removeControlLine();
		addHiddenCancelButton();
		InAppHandler.getInstance().fetch();

		ListBox listBox = new ListBox(0, 0, 0, 0, getContentPane());
		listBox.fillParent();
		listBox.setShowBorder(false);

		List<FeatureDraft> packs = getPacks();
		// Uses the ratio diamonds / microPrice: 100 for 990000 gives about 1.01e-4, and 500 for
		// 3990000 gives about 1.25e-4, so the second wins. The strict > keeps the earlier pack on
		// a tie, and packs with microPrice 0 or less are never chosen.
		for (FeatureDraft pack : packs) {
			if (pack.microPrice > 0 && (bestValue == null
					|| (float) pack.diamonds / pack.microPrice > (float) bestValue.diamonds / bestValue.microPrice))
				bestValue = pack;
		}
		GroupItem group = null;
		// An even index opens a new row, so packs 0 and 1 share the first row, and an odd count
		// leaves the last row with one tile; index 0 always creates group before the add below.
		for (int i = 0; i < packs.size(); i++) {
			if (i % 2 == 0)
				listBox.addItem(group = new GroupItem());
			group.add(new Pack(packs.get(i)));
		}
	}

	/**
	 * True while a diamond promotion can be bought; the diamond indicator then blinks.
	 */
	public static boolean highlightShop() {
		FeatureDraft promotion = Features.getInstance().FEATURE_DIAMOND_PROMOTION.get();
		return promotion != null && promotion.availableForPurchase();
	}

	/**
	 * The promotion first (only while it is available), then the eight regular packs.
	 */
	private static List<FeatureDraft> getPacks() {
		Features f = Features.getInstance();
		List<FeatureDraft> packs = new ArrayList<FeatureDraft>();
		// The promotion is added first, so it takes the first tile.
		if (highlightShop())
			packs.add(f.FEATURE_DIAMOND_PROMOTION.get());
		for (Features.MyDraftResolver resolver : new Features.MyDraftResolver[] { f.FEATURE_DIAMONDS00,
				f.FEATURE_DIAMONDS01, f.FEATURE_DIAMONDS02, f.FEATURE_DIAMONDS03, f.FEATURE_DIAMONDS04,
				f.FEATURE_DIAMONDS05, f.FEATURE_DIAMONDS06, f.FEATURE_DIAMONDS07 }) {
			// Resolvers that return null are skipped, so the list can be shorter than nine.
			if (resolver.get() != null)
				packs.add(resolver.get());
		}
		return packs;
	}

	private void buy(FeatureDraft pack) {
		// Computed once and captured by the callback, so the request and bought events carry the
		// same tag even though registerPurchase can change isProbablyTestUser in between.
		final String testSuffix = Features.getInstance().isProbablyTestUser() ? " (TEST)" : "";
		TheoTown.analytics.logEvent("IAP", "Request " + pack.id + testSuffix, "Has " + GameHandler.getInstance().getDiamonds() + " diamonds");
		// Without billing (or with a pending token) InAppHandler only shows "Cannot buy".
		InAppHandler.getInstance().requestPurchase(pack, new Setter<FeatureDraft>() {
			@Override
			public void set(FeatureDraft value) {
				GameHandler gameHandler = GameHandler.getInstance();
				gameHandler.buyFeature(value);
				// The purchase counts feed Features.isProbablyTestUser.
				Features.getInstance().getResolver(value).registerPurchase();
				TheoTown.analytics.logEvent("IAP", "Bought " + value.id + testSuffix, "Has " + gameHandler.getDiamonds() + " diamonds");
			}
		}, false);
	}

	private class Pack extends ListItem {
		private final FeatureDraft pack;

		Pack(FeatureDraft pack) {
			super("+" + Localizer.localizeDiamonds(pack.diamonds));
			this.pack = pack;
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
			Engine engine = skin.engine;
			// The best-value tile gets a background halfway between marine blue and green.
			engine.setColor(pack == bestValue ? Colors.interpolate(0.5f, Colors.MARINE_BLUE, Colors.GREEN) : Colors.MARINE_BLUE);
			engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h - 1, Resources.FRAME_SHOPITEM_BACKGROUND);
			engine.setColor(Colors.WHITE);
			// Uses the pack's first frame as the icon, or the plain diamond icon when the pack has
			// no frames.
			engine.drawImage(Resources.IMAGE_WORLD, x, y + 8, w, 44, 0.5f, 0.5f,
					pack.frames != null ? pack.frames[0] : Resources.ICON_DIAMOND);

			Drawing.drawOutlinedText(text, x + w / 2, y + 56, skin.fontBig, Colors.BLACK, engine, 0.5f, 0.5f);
			Drawing.drawOutlinedText(pack.formattedPrice, x + w / 2, y + h - 14, skin.fontDefault, Colors.BLACK, engine, 0.5f, 0.5f);
			if (pack == bestValue)
				Drawing.drawOutlinedText(context.translate(940), x + w / 2, y + 2, skin.fontSmall, Colors.BLACK, engine, 0.5f, 0f);
			if (pack.isTimeConstraint()) {
				// The 1000L makes the product a long; an int would overflow for more than 2147483
				// seconds, about 24.8 days.
				String timeLeft = StringFormatter.format(context.translate(2071), TimeSpan.localize(pack.getRemainingUnlockedSeconds() * 1000L));
				Drawing.drawOutlinedText(timeLeft, x + w / 2, y + h - 28, skin.fontSmall, Colors.BLACK, engine, 0.5f, 0f);
			}
		}

		@Override
		public int getHeight(boolean selected) {
			// The fixed 96 px height matches the offsets in draw: the name sits at y + 56 and the
			// price at y + h - 14.
			return 96;
		}

		@Override
		public void onClick(int x, int y) {
			super.onClick(x, y);
			buy(pack);
		}
	}
}
