/*
 * Per-field layout descriptor read by BaseJniMessage: sortOrder fixes read order, size gives byte
 * width (for Object, the width is instead summed from clazz's fields), type picks the decoding,
 * and canNegative sign-extends 1- and 2-byte numbers.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldType {
	//フィールドの順序
	public int sortOrder();
	//byteの長さ -1でサブメッセージの場合
	public int size();
	//内容
	public Type type();
	//負の数が入りうる場合にtrue
	public boolean canNegative() default false;
	//サブメッセージの場合、Objectのclassを指定
	public Class<? extends BaseJniMessage> clazz() default BaseJniMessage.class;
	// Bytes has no branch in getValue, so such a field is set to null.
	static enum Type{String, Number, Bytes, Object}
}
