package unnamed;

// The constant table is AppPaths; most files reach it under this name.
public final class AppConstants extends AppPaths
{
	// Salt of the support request token (digested ahead of the e-mail address and the body)
	public static final byte[] tokenSalt = AppPaths.encodedValueF;
}
