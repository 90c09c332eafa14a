package unnamed;

/** This class implements some precondition checks. */
public final class Checks {
	// Check with Condition

	/**
     * Asserts that the condition is true and if not,
     * logs an alert with the specified id.
     * Does not throw any exception.
	 *
	 * @param id the log id
	 * @param parts log message parts
	 * @param condition the assertion condition
	 * @return the value of condition
     */
	public static boolean assertCondition(long id, Object[] parts, boolean condition)
    {
		// The exception built on failure is dropped here, so this method logs but never throws.
		if (!condition) buildFailure(id, parts);
		
		return condition;
	}
    /**
     * Reports the failure described by id, parts and cause.
     * Does not throw any exception.
	 *
	 * @param id     the log id
	 * @param parts  log message parts
	 * @param cause  a Throwable to report on the assertion
	 * @return true
     */
	public static boolean reportFailure(long id, Object[] parts, Throwable cause)
    {
		// The result is always true, whatever the cause.
		buildFailureWithCause(id, parts, cause);
		
		return true;
	}

    /**
     * Asserts that the condition is true and, if not,
	 * logs and throws an assertion failed exception.
	 *
	 * @param id        the log id
	 * @param parts   log message parts
	 * @param condition the assertion condition
     */
	public static void checkCondition(long id, Object[] parts, boolean condition)
    {
		// buildFailure logs before returning, so the log entry is written before the exception
		// unwinds.
		if (!condition) throw buildFailure(id, parts);
	}

	/**
     * Asserts failure and logs and throws the failure.
	 *
	 * @param id       the log id
	 * @param parts  log message parts
	 * @param cause  a Throwable to report on the assertion
     */
	public static void throwFailure(long id, Object[] parts, Throwable cause)
    {
		throw buildFailureWithCause(id, parts, cause);
	}

	/**
	 * Same as assertCondition: logs an alert if the condition is false,
	 * does not throw.
	 *
	 * @return the value of condition
	 */
	public static boolean check(long id, Object[] parts, boolean condition)
	{
		return assertCondition(id, parts, condition);
	}

	/**
	 * Same as assertCondition, for conditions that guard a following step.
	 *
	 * @return the value of condition
	 */
	public static boolean guard(long id, Object[] parts, boolean condition)
	{
		return assertCondition(id, parts, condition);
	}

	/**
	 * Same as assertCondition, for checks of an object's state.
	 *
	 * @return the value of condition
	 */
	public static boolean checkState(long id, Object[] parts, boolean condition)
	{
		return assertCondition(id, parts, condition);
	}

	/**
	 * Same as assertCondition: logs an alert if the condition is false.
	 *
	 * @return the value of condition
	 */
	public static boolean logFailure(long id, Object[] parts, boolean condition)
	{
		return assertCondition(id, parts, condition);
	}

	/**
	 * Same as checkCondition: asserts that the object is in a state that
	 * allows the call, and if not, logs and throws.
	 */
	public static void assertState(long id, Object[] parts, boolean condition)
	{
		checkCondition(id, parts, condition);
	}

	/**
	 * Same as reportFailure: reports the failure with its cause, does not throw.
	 *
	 * @return true
	 */
	public static boolean check(long id, Object[] parts, Throwable cause)
	{
		return reportFailure(id, parts, cause);
	}

	/**
	 * Same as reportFailure: reports the failure with its cause, does not throw.
	 *
	 * @return true
	 */
	public static boolean logFailure(long id, Object[] parts, Throwable cause)
	{
		return reportFailure(id, parts, cause);
	}

	// Private
	private static RuntimeException buildFailure(long id, Object[] parts)
    {
        AppUtils.logRecord(id, parts);
		// Only the id goes into the exception message; the parts reach the log record alone.
		return newLoggedException("Assertion failed: "+id);
	}

	private static RuntimeException buildFailureWithCause
        (long id, Object[] parts, Throwable cause)
    {
		// Log each part.
		AppUtils.logRecord(id, parts);

		// Log the cause
		AppUtils.logRecord(-7768827081330917219L, new Object[] {
			String.valueOf(id),
			cause
		});

		// The same text serves the report and the exception, e.g. id 42 gives "Assertion failed:
		// 42".
		String msg = "Assertion failed: "+id;
		
		LicenseStore.logFailure(true, msg, cause);

		// The cause appears only in the message text, through its toString; it is not set as the
		// exception's cause.
		return new RuntimeException(msg+": "+cause);
	}

    // return a RuntimeException with a stack trace but don't throw it.
    private static RuntimeException newLoggedException(String msg) {
		try
        {
            // The exception is thrown and caught here, then logged and returned unthrown; the
            // caller decides whether to throw it.
            throw new RuntimeException(msg);
        }
        catch(RuntimeException ex)
        {
		    // Unlike buildFailureWithCause, no message is passed here, only the exception.
		    LicenseStore.logFailure(true, null, ex);
            return ex;
        }
	}
}
