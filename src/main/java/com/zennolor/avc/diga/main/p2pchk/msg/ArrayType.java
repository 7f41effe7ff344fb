/*
 * Marks a field as a fixed-length array; BaseJniMessage.parse reads length() consecutive elements,
 * each as wide as the field's FieldType gives.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ArrayType {
	//配列のサイズ
	public int length();
}
