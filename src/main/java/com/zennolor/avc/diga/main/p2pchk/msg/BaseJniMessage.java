/*
 * Decodes fixed-layout byte records from native code into message objects by reflection. parse
 * creates the target class, collects its FieldType-annotated instance fields (superclass fields
 * first, then the whole list sorted by sortOrder), and reads each at a running offset through
 * getValue, advancing the offset by getSize. ArrayType fields repeat that read length times.
 * Numbers are big-endian, strings end at a zero byte or their size, and Object fields recurse into
 * parse for the sub-message class. Any exception makes parse return null.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * JNIから取得したpostデータのbyte配列を、変換して取得する方針とする。
 * 各フィールドに付加されたAnnotation(@FieldType)に合わせて、バイト列から表す値に変換する。
 * フィールドのtypeがStringの場合はByteを文字列に変換、Numberの場合は数値取得を行う。
 */

public abstract class BaseJniMessage {
	public static final int FLAG_LENGTH = 1;
	public static final int COUNTRY_LENGTH = 2;
	
	public static final int FQDN_LENGTH = 256;
	public static final int ADDR_LENGTH = 16;

	//ポートの長さ
	public static final int PORT_LENGTH = 2;
	//処理時間の長さ
	public static final int MSEC_LENGTH = 4;

	public static final int SAMPLE_COUNT = 3;
	public static final int RETRY_COUNT = 3;
	public static final int NAT_TYPE_PS = 3;
	public static final int NAT_TYPE_AS = 2;
	public static final int NAT_TYPE_CONE = 1;

	public static final int SEND_NAT_RULE_COUNT = 3;
	public static final int RECV_PORT_FILTER_COUNT = 3;
	public static final int PORT_REUSE_DELTA_COUNT = 10;

	public static final int ERROR_ANT_UNKNOWN = -1;
	public static final int ERROR_ANT_DIFFERENT = -2;
	public static final int ERROR_ANT_WELL_KNOWN = -3;
	public static final int ERROR_ANT_OPEN_SOCKET = -10;
	public static final int ERROR_ANT_SEND = -11;
	public static final int ERROR_ANT_RECV = -12;
	public static final int ERROR_ANT_TIMEOUT = -13;
	public static final int ERROR_ANT_READ = -14;

  	/**
	 * フィールドリストを取得する。
	 * 親クラスの定義も含めて取得する。
	 * @param clazz
	 * @return
	 */
	public static List<Field> getFields(Class<?> clazz){
		List<Field> fields = new ArrayList<Field>();
		// The recursion stops at a direct subclass of Object; BaseJniMessage is reached but adds
		// nothing, since its fields are all static.
		if(clazz.getSuperclass() != Object.class){
			fields.addAll(getFields(clazz.getSuperclass()));
		}
		for(Field f : clazz.getDeclaredFields()){
			if(Modifier.isStatic(f.getModifiers())){
				//静的変数は除外
				continue;
			}
			// Fields without FieldType are skipped and take up no bytes in the layout.
			if(f.getAnnotation(FieldType.class) == null){
				//FieldTypeが設定されていない場合も当面は保留
				continue;
			}
			fields.add(f);
		}
		
		//sortOrderの順に並べ替える
		for(int i = 0; i < fields.size(); i ++){
			for(int j = i+1; j < fields.size(); j ++){
				FieldType fa = fields.get(i).getAnnotation(FieldType.class);
				FieldType fb = fields.get(j).getAnnotation(FieldType.class);
				if(fa.sortOrder() > fb.sortOrder()){
					Field fc = fields.get(i);
					fields.set(i, fields.get(j));
					fields.set(j, fc);
				}
			}
		}
		return fields;
	}

	/**
	 * annotationのサイズを数値で取得する。
	 * sizeと、typeがObjectの場合サブオブジェクトを合計したサイズを算出する。
	 * @param fieldType
	 * @return
	 */
	private static int getSize(FieldType fieldType){
		// For CommonNetwork the size is 2 + 3 × size(IPPort) + 1 + 4 + 2; an ArrayType field
		// counts its element size times its length.
		int size = -1;
		if(fieldType.type() == FieldType.Type.Object){
			size = 0;
			for(Field f : getFields(fieldType.clazz())){
				FieldType ft = f.getAnnotation(FieldType.class);
				ArrayType arr = f.getAnnotation(ArrayType.class);
				int fieldSize = getSize(ft);
				if(arr != null){
					fieldSize *= arr.length();
				}
				size += fieldSize;
			}
		}else{
			size = fieldType.size();
		}
		return size;
	}

	/**
	 * バイト列からあるフィールド(annotation搭載フィールド)の値を取得する。
	 * @param clazz BaseJniMessageを継承したクラス 1パケット分のメッセージクラス
	 * @param f フィールド 内部のあるフィールド
	 * @param bytes ここから先は、postされた長いbyte列
	 * @param startIdx ここから読み進める
	 * @return
	 */
	private static Object getValue(Class<? extends BaseJniMessage> clazz, Field f, byte[] bytes, int startIdx){
		FieldType fieldType = f.getAnnotation(FieldType.class);
		switch (fieldType.type()){
		case Object:
			//サブオブジェクトの場合は、そのまま解析してもらう。
			//取得した現在のオブジェクトは親となる。
			BaseJniMessage message = BaseJniMessage.parse(bytes, startIdx, bytes.length - startIdx, fieldType.clazz());
			return message;
		case String:
			int i = 0;
			// A string that fills its whole size needs no terminator: for size 2, bytes 'J','P'
			// give "JP". The text is decoded with the platform default charset.
			while(i < fieldType.size() && bytes[startIdx + i] != 0){
				//nullに当たったら終わり
				i ++;
			}
			String val = new String(bytes, startIdx, i);
			Logger.debug(clazz.getSimpleName(), val + "(offset=" + startIdx + ", size=" + fieldType.size());
			return val;
		case Number:
			long l = 0;
			String log = "";
			boolean flag = false;
			for (int i1 = 0; i1 < fieldType.size(); i1++) {
				//一度文字列を取得しておく
				log += String.format("%02x", bytes[startIdx] & 0xff);
				
				// Bytes are combined big-endian: for size 2, bytes 0x01 0x2C give 0x012C = 300.
				l += (bytes[startIdx] & 0xff) << (fieldType.size() - 1 - i1) * 8;
				// Only the first byte is tested, against the mask 0x80.
				if(i1 == 0 && fieldType.canNegative() && (bytes[startIdx] & 0x80) != 0){
					//最上位ビットが負であること示す場合が存在する。
					flag = true;
				}
				startIdx++;
			}
			// Sign extension for signed fields: a 1-byte 0xFE gives -256 | 254 = -2, and a 2-byte
			// 0xFFFE gives -65536 | 65534 = -2.
			if(fieldType.size() == 1){
				l = (flag ? 0xffffff00 : 0x00000000) | (0xff & l);
			}else if(fieldType.size() == 2){
				l = (flag ? 0xffff0000 : 0x00000000) | (0xffff & l);
			}else if(fieldType.size() == 4){
				l = (0xffffffff & l);
			}
			
			Object obj = l;
			// Conversion to Integer is needed because Field.set will not narrow a Long into an int
			// field.
			if(f.getType() == Integer.class || f.getType() == Integer[].class ||
					f.getType() == int.class || f.getType() == int[].class){
				obj = Integer.valueOf(obj.toString());
			}

			Logger.debug(clazz.getSimpleName(), obj + "(offset=" + (startIdx - fieldType.size()) + ", size=" + fieldType.size());
			return obj;
		default:
		}
		return null;
	}

	/**
	 * @param bytes
	 * @param startIdx
	 * @param size
	 * @param clazz
	 * @return
	 */
	public static <E extends BaseJniMessage> E parse(byte[] bytes, int startIdx, int size, Class<E> clazz){
		try{
			// The message class needs an accessible no-argument constructor; otherwise the
			// exception is caught and null is returned.
			E obj = clazz.newInstance();
			int idx = startIdx;
			for(Field f : getFields(clazz)){
				//field取得
				f.setAccessible(true);
				//annotation取得
				FieldType t = f.getAnnotation(FieldType.class);
				ArrayType array = f.getAnnotation(ArrayType.class);
				Object val = null;
				if(array != null){
					// The element array is built from the field's component type, and each element
					// is read at the current offset before it advances by one element size.
					val = Array.newInstance(f.getType().getComponentType(), array.length());
					for(int i = 0; i < array.length(); i ++){
						Array.set(val, i, getValue(clazz, f, bytes, idx));
						idx += getSize(t);
					}
				}else{
					val = getValue(clazz, f, bytes, idx);
					idx += getSize(t);
				}
				//フィールドに値をセット
				f.set(obj, val);
			}
			return obj;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
