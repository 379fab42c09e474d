package unnamed;

public final class Diagnostics
{

    /**
     * The stack trace shows where the error was logged, without throwing to the caller.
     */
    public static void logError(String s)
    {
        try
        {
            throw new Exception(s);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void sleep(long l)
    {
        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
            // Sets the flag again, so the caller still sees the request to stop.
            Thread.currentThread().interrupt();
        }
    }
}
