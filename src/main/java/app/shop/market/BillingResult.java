package app.shop.market;

/**
 * The outcome of a billing operation: a store response code (0 = OK) or one of BillingHelper's
 * own negative codes, with a message.
 */
public class BillingResult
{
    private final int response;
    private final String message;

    public BillingResult(int response, String message)
    {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return this.response;
    }

    public String getMessage()
    {
        return this.message;
    }

    public boolean isSuccess()
    {
        return this.response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }
}
