package app.shop.market;

/**
 * Thrown by the synchronous BillingHelper calls, with the failed result's message.
 */
public class BillingException extends Exception
{
    public BillingException(int response, String message)
    {
        super(new BillingResult(response, message).getMessage());
    }
}
