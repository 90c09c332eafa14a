package unnamed;

/**
 * Combined priority
 */
final class CombinedPriority
		extends Priority {
	/**
	 * Priority this one was combined from.
	 */
	final Priority base;

	CombinedPriority(Priority base, Priority priority) {
		// Order comes from the base only when combined with PRIORITY_10; the level always comes
		// from the given priority.
		super(priority == MenuCommand.PRIORITY_10 ? base.order : priority.order, priority.level);
		this.base = base;
	}

	Priority getBasePriority() {
		return base;
	}
}
