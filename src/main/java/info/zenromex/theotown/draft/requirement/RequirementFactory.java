/*
 * Maps each requirement type name used in JSON to the constructor of its SingleRequirement
 * subclass. DraftRequirement resolves the name with valueOf and calls getRequirement on the
 * constant. Only CONDITION uses the privileged flag; the other constants ignore it.
 */
package info.zenromex.theotown.draft.requirement;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public enum RequirementFactory {
	HABITANT_COUNT {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new HabitantCountSingleRequirement(src);
		}	
	},
	BUILDING {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new BuildingRequirement(src);
		}
	},
	RANK {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new RankRequirement(src);
		}	
	},
	FEATURE {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new FeatureRequirement(src);
		}	
	},
	CONDITION {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new ConditionRequirement(src, privileged);
		}	
	},
	UPGRADE {
		@Override
		public SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException {
			return new UpgradeRequirement(src);
		}
	};
	
	/**
	 * Builds one requirement from its parameter object; JSON errors from the constructors
	 * propagate to the caller.
	 */
	public abstract SingleRequirement getRequirement(JSONObject src, boolean privileged) throws JSONException;
}
