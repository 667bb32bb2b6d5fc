/*
 * Sends diamond balance requests to the user.php backend script. Each call builds a request named
 * by an action string, wraps it in a task, and on success hands the returned diamonds count to the
 * receiver.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public final class UserService extends Service {

    public UserService() {
        super("user.php");
    }

    public Backend.Task getDiamonds(final Setter<Integer> receiver) {
        return buildTask(buildRequest("get diamonds").build(), new Handler() {
            @Override
            public void onSuccess(JSONObject answer) {
                receiver.set(answer.optInt("diamonds"));
            }

            @Override
            public void onFailure(JSONObject answer) {}
        });
    }

    public Backend.Task addDiamonds(final Setter<Integer> receiver,
            int amount) {
        RequestBuilder r = buildRequest("add diamonds");
        // The amount travels as a request field; on failure the receiver is never called.
        r.put("amount", amount);
        return buildTask(r.build(), new Handler() {
            @Override
            public void onSuccess(JSONObject answer) {
                receiver.set(answer.optInt("diamonds"));
            }

            @Override
            public void onFailure(JSONObject answer) {}
        });
    }

}
