package info.zenromex.theotown.map;

import info.zenromex.theotown.resources.Resources;

/**
 * The mode of the city
 *
 */
public enum GameMode {
    /**
     * Infinity money
     */
	SANDBOX(965,
			936, -1, 1.0f) {
		@Override
		public int getIcon() {
			return Resources.ICON_GAMEMODE_SANDBOX;
		}
	},
    /**
     * Easy gameplay (much money at start)
     */
	EASY(1498,
			111, 100000, 1.0f) {
		@Override
		public int getIcon() {
			return Resources.ICON_LOAN;
		}
	},
    /**
     * Normal game (+20% buying costs !!!)
     */
	MIDDLE(558,
			1043, 50000, 1.2f) {
		@Override
		public int getIcon() {
			return Resources.ICON_GAMEMODE_MIDDLE;
		}
	},
    /**
     * Hard game (higher costs)
     */
	HARD(1627,
			1499, 10000, 2.0f) {
		@Override
		public int getIcon() {
			return Resources.ICON_DISASTER_ILLNESS;
		}
	},
    /**
     * Infinity money, no game logic
     */
	NOLOGIC(1904,
			1904, -2, 1.0f) {
		@Override
		public int getIcon() {
			return Resources.ICON_CANCEL;
		}
	},
    /**
     * Infinity money, infinite idle money
     */
    FREE(418, 387,
            -2, 1.0f) {
        @Override
        public int getIcon() {
            return Resources.ICON_BUILD;
        }
    },
    /**
     * Infinity money, buildings are placed immediately
     */
    DEVELOPER(433, 433,
            -1, 1.0f) {
        @Override
        public int getIcon() {
            return Resources.ICON_WIZARD;
        }
    };

    private int locaId, descId;
    private int moneyAtStart;
    private boolean infinityMoney, noGameLogic;
    private float priceFactor;

    /**
     * moneyAtStart doubles as a mode flag: any negative value means infinite money, and below -1
     * also turns off game logic. So -1 keeps the logic running and -2 turns it off.
     */
    GameMode(int locaId, int descId, int moneyAtStart, float priceFactor) {
        this.locaId = locaId;
        this.descId = descId;
        this.moneyAtStart = moneyAtStart;
        // Derived once here, so a new constant needs the right sign in its start money to get
        // these flags.
        this.infinityMoney = (moneyAtStart < 0);
        // For example, NOLOGIC and FREE pass -2 and lose game logic, while SANDBOX and DEVELOPER
        // pass -1 and keep it.
        this.noGameLogic = (moneyAtStart < -1);
        this.priceFactor = priceFactor;
    }

    /**
     * Returns the id to the localized name
     *
     * @return localization
     */
    public int getLocalizationId() {
        return locaId;
    }

    /**
     * Returns the Id to the localized description
     *
     * @return localization
     */
    public int getDescriptionId() {
        return descId;
    }

    /**
     * Returns the money amount at city creation for this game mode
     *
     * @return money
     */
    public int getMoneyAtStart() {
        return moneyAtStart;
    }

    /**
     * Returns whether this game mode provides infinity money
     *
     * @return true if money(amount) is infinity
     */
    public boolean hasInfinityMoney() {
        return infinityMoney;
    }

    /**
     * Returns whether this game mode enables the normal game logic
     *
     * @return true if a normal game is emulated
     */
    public boolean hasGameLogic() {
        return !noGameLogic;
    }

    /**
     * Returns whether this game mode enables buildings with requirements
     *
     * @return true if requirements are active
     */
    public boolean hasRequirements() {
        // Requirements follow the money flag, so every infinite-money mode skips them, not only
        // SANDBOX.
        return !hasInfinityMoney();
    }

    /**
     * Returns the icon id of this game mode
     *
     * @return icon id
     */
    public abstract int getIcon();

    /**
     * Returns the price factor of this game mode
     *
     * @return price factor
     */
    public float getPriceFactor() {
        return this.priceFactor;
    }

    /**
     * Returns whether citizens may leave this city
     *
     * @return leave
     */
    public boolean peopleMayLeave() {
        // Uses the same rule as hasRequirements: citizens only leave in modes with finite money.
        return !hasInfinityMoney();
    }

    /**
     * Returns whether the idle money is infinite
     *
     * @return infinite idle money
     */
    public boolean hasInfiniteIdleMoney() {
        // FREE is the only mode with infinite idle money; its -2 start value also disables game
        // logic.
        return this == FREE;
    }

    /**
     * Returns true when buildings can be placed instantly
     *
     * @return build instantly
     */
    public boolean buildImmediately() {
        return this == DEVELOPER;
    }
}
