/*
 * A SecurityException subtype, so it is unchecked; each constructor just forwards its message and
 * cause to the superclass.
 */
package info.zenromex.theotown.draftloader;

public class NotPrivilegedException extends SecurityException
{

	public NotPrivilegedException()
	{
	}

	public NotPrivilegedException(String s)
	{
		super(s);
	}

	public NotPrivilegedException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public NotPrivilegedException(Throwable cause)
	{
		super(cause);
	}

}
