package oliver.ehrenmueller.dbadmin.su;

/**
 * Thrown when the su binary cannot be run or refuses root access.
 */
public class NoRootException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoRootException(String message, Throwable cause) {
		super(message, cause);
	}
}
