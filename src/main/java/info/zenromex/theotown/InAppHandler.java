/*
 * Connects the gdx-pay purchase manager to the game's feature drafts. init copies cached store
 * texts, prices and purchase tokens from two SSP stores into every draft that has a SKU, registers
 * one offer per SKU and installs this object as observer. When installation succeeds,
 * handleInstall overwrites the drafts with live store data, caches it and, on Android, asks for a
 * restore. requestPurchase records a pending draft and callback by SKU, and handlePurchase later
 * finishes it. Tokens are written back through saveIAPs after each change, and a draft with a
 * token counts as owned.
 */
package info.zenromex.theotown;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.BuildingPeopleCounter;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class InAppHandler implements PurchaseObserver {
	/**
	 * Created lazily by getInstance; init must run before any purchase callback, since actions
	 * stays null until then.
	 */
	private static InAppHandler instance;

	/**
	 * Pending purchase requests keyed by SKU, each pairing the draft with the callback to run once
	 * the purchase completes; handlePurchase reads entries but does not remove them.
	 */
	private Map<String, Tuple<FeatureDraft, Setter<FeatureDraft>>> actions;

	/**
	 * Holds the cached store texts and prices as one JSON string under "features", written by
	 * handleInstall.
	 */
	private SSP contentSSP = new SSP("info.zenromex.theotown.theotown.iapcontents");
	/**
	 * Holds the SKU-to-token map as one JSON string under "features", written by saveIAPs.
	 */
	private SSP iapSSP = new SSP("info.zenromex.theotown.theotown.iapbackups");


	public void init() {
		// Load IAPs from disk
		SSP.Reader iapReader = iapSSP.load();
		SSP.Reader reader = contentSSP.load();

		actions = new HashMap<>();

		JSONObject iapContent, featureContent;
		try {
			// A missing key yields "{}", so a first run parses to empty objects; a parse error in
			// either store resets both to empty.
			iapContent = new JSONObject(iapReader.getString("features", "{}"));
			featureContent = new JSONObject(reader.getString("features", "{}"));
		} catch (JSONException e) {
			iapContent = new JSONObject();
			featureContent = new JSONObject();
		}

		PurchaseManagerConfig cfg = new PurchaseManagerConfig();
		for (FeatureDraft featureDraft : Drafts.FEATURES) {
			if (featureDraft.sku == null || featureDraft.sku.isEmpty())
				continue;

			// Each cached field falls back to the draft's current value when absent, so a partial
			// cache entry is safe.
			JSONObject content = featureContent.optJSONObject(featureDraft.sku);
			if (content != null) {
				featureDraft.title = content.optString("title", featureDraft.title);
				featureDraft.text = content.optString("text", featureDraft.text);
				featureDraft.microPrice = content.optInt("cents", featureDraft.microPrice);
				featureDraft.formattedPrice = content.optString("formatted price", featureDraft.formattedPrice);
				featureDraft.currencyCode = content.optString("currency code", featureDraft.currencyCode);
			}
			// A restored token makes requestPurchase refuse to buy this draft again before the
			// store has answered.
			if (iapContent.has(featureDraft.sku))
				featureDraft.token = iapContent.optString(featureDraft.sku, featureDraft.token);

			cfg.addOffer(new Offer().setIdentifier(featureDraft.sku).setType(
				featureDraft.consumable ? OfferType.CONSUMABLE : OfferType.ENTITLEMENT));
		}
		// Passing true asks the manager to fetch store information itself; the outcome arrives
		// through handleInstall or handleInstallError.
		TheoTown.purchaseManager.install(this, cfg, true);
	}

	private void saveIAPs() {
		// The whole map is rebuilt from all drafts and replaces the stored string, so a token
		// cleared by consume disappears from disk.
		JSONObject iapContent = new JSONObject();
		for (FeatureDraft featureDraft : Drafts.FEATURES) {
			if (featureDraft.sku == null || featureDraft.sku.isEmpty())
				continue;
			if (featureDraft.token == null || featureDraft.token.isEmpty())
				continue;
			try {
				iapContent.put(featureDraft.sku, featureDraft.token);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		SSP.Writer writer = iapSSP.edit();
		writer.putString("features", iapContent.toString());
		writer.apply();
	}

	@Override
	public void handleInstall() {
		JSONObject featureContent = new JSONObject();
		for (FeatureDraft featureDraft : Drafts.FEATURES) {
			if (featureDraft.sku == null || featureDraft.sku.isEmpty())
				continue;

			Information information = TheoTown.purchaseManager.getInformation(featureDraft.sku);
			// Unavailable drafts keep their cached values but are left out of the new cache, which
			// replaces the old one below.
			if (information == Information.UNAVAILABLE)
				continue;

			featureDraft.title = information.getLocalName();
			featureDraft.text = information.getLocalDescription();

			Integer priceInCents = information.getPriceInCents();
			// A missing price falls back to 1, not 0.
			featureDraft.microPrice = priceInCents != null ? priceInCents : 1;
			featureDraft.formattedPrice = information.getLocalPricing();
			featureDraft.currencyCode = information.getPriceCurrencyCode();

			try {
				JSONObject content = new JSONObject();
				content.put("title", featureDraft.title);
				content.put("text", featureDraft.text);
				content.put("cents", featureDraft.microPrice);
				content.put("formatted price", featureDraft.formattedPrice);
				content.put("currency code", featureDraft.currencyCode);
				featureContent.put(featureDraft.sku, content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Save results to disk
		SSP.Writer writer = contentSSP.edit();
		writer.putString("features", featureContent.toString());
		writer.apply();

		Gdx.app.debug("InAppHandler", "handleInstall");

		// Obtain list of previous purchases on Android
		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			restorePurchases();
		}
	}

	@Override
	public void handleInstallError(Throwable paramThrowable) {
		Gdx.app.debug("InAppHandler", "handleInstallError");
	}

	@Override
	public void handleRestore(Transaction[] transactions) {
		Gdx.app.debug("InAppHandler", "handleRestore");
		int changedCount = 0;
		for (Transaction transaction : transactions) {
			FeatureDraft featureDraft = Drafts.getFeatureBySku(transaction.getIdentifier());
			if (featureDraft == null)
				continue;

			// Only purchased, non-consumable transactions for known SKUs set a token; drafts not
			// named in the transactions keep theirs.
			if (transaction.isPurchased() && !featureDraft.consumable) {
				if (featureDraft.token == null || !featureDraft.token.equals(transaction.getOrderId()))
					changedCount++;
				featureDraft.token = transaction.getTransactionData();
			}
		}
		saveIAPs();
	}

	@Override
	public void handleRestoreError(Throwable paramThrowable) {
		Gdx.app.debug("InAppHandler", "handleRestoreError");
	}

	@Override
	public void handlePurchase(Transaction transaction) {
		Gdx.app.debug("InAppHandler", "handlePurchase");

		// Only purchases started through requestPurchase since init have an entry; any other
		// transaction is ignored.
		Tuple<FeatureDraft, Setter<FeatureDraft>> tuple = actions.get(transaction.getIdentifier());

		if (tuple != null) {
			FeatureDraft featureDraft = tuple.getFirst();
			// The token is set and saved before the callback, so the callback sees the draft as
			// owned; a consumable is then cleared again by consume.
			featureDraft.token = transaction.getOrderId();

			saveIAPs();

			tuple.getSecond().set(featureDraft);

			if (featureDraft.consumable)
				consume(featureDraft);

			TheoTown.analytics.logPurchase(featureDraft);

			// The counter is rebuilt only when one already exists.
			if (Drafts.BUILDING_PEOPLE_COUNTER != null) {
				Drafts.BUILDING_PEOPLE_COUNTER = new BuildingPeopleCounter();
			}
		}
	}

	@Override
	public void handlePurchaseError(Throwable paramThrowable) {
		Gdx.app.debug("InAppHandler", "handlePurchaseError");
		// Pending requests are cleared only when exactly one is outstanding; with two or more, all
		// stay.
		if (actions.size() == 1)
			actions.clear();

	}

	@Override
	public void handlePurchaseCanceled() {
		Gdx.app.debug("InAppHandler", "handlePurchaseCanceled");
		if (actions.size() == 1)
			actions.clear();
	}

	public synchronized void fetch() {
	}

	public synchronized void restorePurchases() {
		TheoTown.purchaseManager.purchaseRestore();
	}

	/**
	 * Clears only the locally stored token and saves; the result is always true.
	 */
	public synchronized boolean consume(FeatureDraft featureDraft) {
		featureDraft.token = null;
		saveIAPs();
		return true;
	}

	public synchronized boolean requestPurchase(FeatureDraft draft, Setter<FeatureDraft> afterPurchase,
			boolean sub) {
		// Refused when the draft already has a token, the manager is not installed or there is no
		// SKU; a repeated request for the same SKU replaces the earlier callback.
		if (draft.token == null && TheoTown.purchaseManager.installed() && draft.sku != null) {
			actions.put(draft.sku, new Tuple<>(draft, afterPurchase));
			TheoTown.purchaseManager.purchase(draft.sku);
			return true;
		} else {
			TheoTown.runtimeFeatures.showToast("Cannot buy " + draft.sku);
		}
		return false;

	}

	/**
	 * Not synchronized, unlike the purchase methods.
	 */
	public static InAppHandler getInstance() {
		if (instance == null)
			instance = new InAppHandler();
		return instance;
	}
}
