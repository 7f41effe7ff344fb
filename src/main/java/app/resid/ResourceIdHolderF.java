/*
 * Holds one fixed resource id as a constant, assigned in the static initializer.
 */
package app.resid;

public final class ResourceIdHolderF {
	
	public static final int resourceId; 
	
	static {
		//リソースIDの取得
		resourceId = 2131427330;
	}

}
