/*
 * Reads and changes purchase records on the server script "purchases.php", and gives results to
 * receivers as pairs of purchase id and amount. Each method returns an unsent task, and none calls
 * its receiver when the server reports failure.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PurchasesService extends Service {
	
	public PurchasesService() {
		super("purchases.php");
	}
	
	/**
	 * Turns each element of the "purchases" array into a pair and keeps the server's order. An
	 * empty array gives the receiver an empty list.
	 */
	public Backend.Task getPurchases(final Setter<List<Tuple<String, Integer>>> receiver) {
		return buildTask(buildRequest("get purchases").build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				JSONArray arr = answer.optJSONArray("purchases");
				List<Tuple<String, Integer>> list = new ArrayList<Tuple<String, Integer>>();
				for(int i = 0; i < arr.length(); i++) {
					JSONObject p = arr.optJSONObject(i);
					list.add(new Tuple<String, Integer>(
							p.optString("purchase_id"),
							p.optInt("amount")));
				}
				receiver.set(list);
			}

			@Override
			public void onFailure(JSONObject answer) { }
		});
	}
	
	/**
	 * The receiver gets the purchase id and amount as echoed in the server's answer, not the
	 * values passed in.
	 */
	public Backend.Task addPurchase(String purchaseId, int amount, final Setter<Tuple<String, Integer>> receiver) {
		RequestBuilder r = buildRequest("add purchase");
		r.put("id", purchaseId);
		r.put("amount", amount);
		
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				Tuple<String, Integer> pair = new Tuple<String, Integer>(
						answer.optString("purchase_id"),
						answer.optInt("amount"));
				receiver.set(pair);
			}

			@Override
			public void onFailure(JSONObject answer) { }
		});
	}
	
	/**
	 * Uses the same request and answer shape as addPurchase, under the "max purchase" command.
	 */
	public Backend.Task maxPurchase(String purchaseId, int max_amount, final Setter<Tuple<String, Integer>> receiver) {
		RequestBuilder r = buildRequest("max purchase");
		r.put("id", purchaseId);
		r.put("amount", max_amount);
		
		return buildTask(r.build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				Tuple<String, Integer> pair = new Tuple<String, Integer>(
						answer.optString("purchase_id"),
						answer.optInt("amount"));
				receiver.set(pair);
			}

			@Override
			public void onFailure(JSONObject answer) { }
		});
	}
	
}
