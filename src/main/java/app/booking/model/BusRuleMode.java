package app.booking.model;

/**
 * <p>
 *     業務規則模式
 * </p>
 */
public enum BusRuleMode {

    /**
     * Ordinals follow declaration order; reordering changes each constant's ordinal().
     */
    RuleModeKBus,
    RuleModeUBus,
    RuleModeTWBus
}
