/*
 * A request built with no context, listener or tag, whose result holds only a status string.
 */
package app.remote;

public class EmptyRequest extends BaseApiRequest 
{
    	
	protected EmptyRequest() 
	{
		super(null, null, null);
	}
	
	public class EmptyResult extends ApiResult {

		public String status;

		protected EmptyResult()
		{
			super();
		}
	}
	
}
