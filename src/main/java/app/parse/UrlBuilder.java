/*
 * Builds the HTTP URLs a client uses to reach a media device's chapter list, stream, expanded
 * stream, body and thumbnail resources for one media item. Each method picks a path form from the
 * item's type (rec, channel or tuner). For chapter and body URLs it also looks at the device
 * description's version, TV flag and model. It then joins host, port and item identifiers with
 * dashes. Channel items share a step that shifts their time by a fixed offset and swaps '+' for
 * 'P'. buildBodyUrl and buildThumbnailUrl reuse buildStreamUrl and buildThumbnailKey.
 */
package app.parse;

import app.device2.DeviceRecord;
import app.dlna.control.DeviceDescription;
import app.ui.AppUtils;

public class UrlBuilder {

	/**
	 * Returns null when no branch matches the item type, such as a tuner item, or a channel item
	 * on a device below version 3. Version 3 and up uses the chapter-list port. An older TV uses
	 * the DMS port and handles rec only. Any other device uses the fixed port 60002, with %3f
	 * standing for an encoded '?'.
	 */
	public static String buildChapterListUrl(String madeLabel, DeviceRecord recEntry, MediaItem recItem) {
		DeviceDescription settings = recEntry.session;
		String selectedKey = settings.getDmsPort();
		String timelangName = settings.getChaplistPort();
		String resultUpdate = recItem.type;
		float osVersion = settings.getVersion();
		
		String modifiedTitle = null;
		if( osVersion >= 3 ){
			if( "rec".equals(resultUpdate) ){
				modifiedTitle = "http://"+madeLabel+":"+timelangName+"/CHAPLIST" + "-" + recItem.folderId + "-" + recItem.itemId;
			}else if( "channel".equals(resultUpdate) ){
				// The parsed time is moved back by TKY_OFFSET_HOUR before formatting; the same
				// steps appear in buildStreamUrl and buildThumbnailKey.
				long channelUpdate = AppUtils.parseTokyoTime(recItem.channelTime);
		        channelUpdate = channelUpdate-MediaItem.TKY_OFFSET_HOUR;
		        String channelTimeLang = AppUtils.formatTokyoTimestamp(channelUpdate);//JST時間に変換
		        //+を置き換え
		        channelTimeLang = channelTimeLang.replace("+", "P");//時間変換タイムゾーン
		        //URLを作成
		        modifiedTitle = "http://"+madeLabel+":"+timelangName+"/CHANNELCHAPLIST"
                        + "-" + String.format("%1$04x", Integer.valueOf(recItem.channelCode)) // Right aligned, 0 padding
                        + "-" + recItem.serviceId
                        + "-" + recItem.tsId
                        + "-" + recItem.programId
                        + "-" + recItem.extraId
                        + "-" +channelTimeLang;//タイムゾーン付加
			}
		}else if( settings.isTv() ){
			if( "rec".equals(resultUpdate) ){
				modifiedTitle = "http://"+madeLabel+":"+selectedKey+"/CHAPLIST" + "-" + recItem.folderId + "-" + recItem.itemId;
			}
		}
		else{// version < 3, not a TV
			if( "rec".equals(resultUpdate) ){
				// itemId must have at least eight characters, and its last eight must be hex no
				// higher than 7fffffff, or substring or parseInt throws. For example, a tail of
				// 00A00005 gives chapLen 10485765, and the mask gives chapEnd 10485760
				// (0x00A00000).
				int len = recItem.itemId.length();
				int chapLen = Integer.parseInt(recItem.itemId.substring(len-8, len), 16);
				String chapBegin = String.valueOf(chapLen);
				// keep only the upper 12 bits
				String chapEnd = String.valueOf(chapLen & 0xfff00000);
				// The zero-suffix flag only decides whether one or two '-0' segments come before
				// chapEnd; the port stays 60002 either way.
				boolean shouldUsePortTwo = settings.isRecZeroSuffix();
				if(shouldUsePortTwo){
					modifiedTitle="http://"+madeLabel+":60002/AV/CHP_LIST%3f" +
	  		           "CID=AV"+"-0-"+chapEnd+"-0-0-"+chapBegin;
				}else{
					modifiedTitle="http://"+madeLabel+":60002/AV/CHP_LIST%3f" +
			  		           "CID=AV"+"-0-0-"+chapEnd+"-0-0-"+chapBegin;
				}
				
			}
		}
		
		return modifiedTitle;
	}

	public static String buildStreamUrl(String hostAddress, DeviceRecord deviceEntry, MediaItem inputValue, String qualityCode) {
		String intYearly = null;
		String concatYearly = null;
		if( inputValue.type.equals("rec")){
			intYearly = inputValue.folderId+"-"+inputValue.itemId;
			concatYearly = "VIDEO";
		}else if( inputValue.type.equals("tuner")){
            // A channel code of 27 formats as 001b, so a tuner item gives
            // 001b-service-ts-program-extra.
            intYearly = (String.format("%1$04x", Integer.valueOf(inputValue.channelCode)) // Right aligned, 0 padding
                    + "-" + inputValue.serviceId
                    + "-" + inputValue.tsId
                    + "-" + inputValue.programId
                    + "-" + inputValue.extraId);
			concatYearly = "TUNER";
		}else if( inputValue.type.equals("channel")){
			long channelUpdate = AppUtils.parseTokyoTime(inputValue.channelTime);
	        channelUpdate = channelUpdate-MediaItem.TKY_OFFSET_HOUR;
	        String channelTimeLang = AppUtils.formatTokyoTimestamp(channelUpdate);//JST時間に変換
			//+を置き換え
	        channelTimeLang = channelTimeLang.replace("+", "P");//時間変換タイムゾーン
	        
            intYearly = (String.format("%1$04x", Integer.valueOf(inputValue.channelCode)) // Right aligned, 0 padding
                    + "-" + inputValue.serviceId
                    + "-" + inputValue.tsId
                    + "-" + inputValue.programId
                    + "-" + inputValue.extraId
                    + "-" + channelTimeLang
                    );
			concatYearly = "CHANNEL";
		}
		
		String strPortTitle = deviceEntry.session.getDmsPort();
		
		String modifiedTitle;
		if( qualityCode != null ){
			if( inputValue.userDefined ){
				concatYearly += "-UD";
			}
			modifiedTitle = "http://"+hostAddress+":"+strPortTitle+"/"+concatYearly+"-"+qualityCode+"-"+intYearly;
		}else{
			if( inputValue.userDefined ){
				concatYearly += "-UD";
			}
			modifiedTitle = "http:" + "//"+hostAddress+":"+strPortTitle+"/"+concatYearly+"-"+intYearly;
		}
		return modifiedTitle;
	
	}

	/**
	 * Always includes chartCode and always uses the DMS port. A channel item's channelTime goes
	 * into the path as stored, without the offset and '+' replacement the other builders apply.
	 */
	public static String buildExpandedUrl(String outputLabel, DeviceRecord inputRecord, MediaItem visitLog, String chartCode) {
		String intAuto = null;
		String concatYearly = null;
		if( visitLog.type.equals("rec")){
			intAuto = visitLog.folderId+"-"+visitLog.itemId;
			concatYearly = "VIDEOEXP";
		}else if( visitLog.type.equals("channel")){
            intAuto = (String.format("%1$04x", Integer.valueOf(visitLog.channelCode)) // Right aligned, 0 padding
                    + "-" + visitLog.serviceId
                    + "-" + visitLog.tsId
                    + "-" + visitLog.programId
                    + "-" + visitLog.extraId
                    + "-" + visitLog.channelTime
                    );
			concatYearly = "CHANNELEXP";
		}
		
		String strPortTitle = inputRecord.session.getDmsPort();
		if( visitLog.userDefined ){
			concatYearly += "-UD";
		}
		return "http:" + "//"+outputLabel+":"+strPortTitle+"/"+concatYearly+"-"+chartCode+"-"+intAuto;
	}

	/**
	 * Version 3 and up, or an older TV, gets the plain stream URL. A JP model gets the AV chapter
	 * form ending in _BDY for rec items, or a stream URL with the home encoding quality for
	 * channel and tuner items. Any other device gets service-ts-program-extra_BDY.
	 */
	public static String buildBodyUrl(String hostAddress, DeviceRecord deviceEntry, MediaItem inputValue) {
		DeviceDescription meta = deviceEntry.session;
		String strPortTitle = meta.getDmsPort();
		String resultUpdate = inputValue.type;
		float osVersion = meta.getVersion();
		String modifiedTitle = null;
		if( osVersion >= 3 ){
			modifiedTitle = buildStreamUrl(hostAddress, deviceEntry, inputValue, null);
		}
		else if( meta.isTv() ){
			modifiedTitle = buildStreamUrl(hostAddress, deviceEntry, inputValue, null);
		}
		else if( meta.matchesModel("JP") ){
			if( "rec".equals(resultUpdate) ){
				// Same chapter split as in buildChapterListUrl, but on the DMS port and with no
				// CHP_LIST path.
				int len = inputValue.itemId.length();
				int chapLen = Integer.parseInt(inputValue.itemId.substring(len-8, len), 16);
				String chapBegin = String.valueOf(chapLen);
				// keep only the upper 12 bits
				String chapEnd = String.valueOf(chapLen & 0xfff00000);
				boolean shouldUsePortTwo = meta.isRecZeroSuffix();
				if(shouldUsePortTwo){
					modifiedTitle="http:" + "//"+hostAddress+":"+strPortTitle+"/AV-0-"+chapEnd+"-0-0-"+chapBegin+"_BDY";
				}else{ 
					modifiedTitle="http://"+hostAddress+":"+strPortTitle+"/AV-0-0-"+chapEnd+"-0-0-"+chapBegin+"_BDY";
				}
			}else if( "channel".equals(resultUpdate) || "tuner".equals(resultUpdate) ){
				modifiedTitle = buildStreamUrl(hostAddress, deviceEntry, inputValue, meta.getHomeEncQuality());
			}
		}else{
			modifiedTitle = "http:" + "//"+hostAddress+":"+strPortTitle
				+"/"+inputValue.serviceId+"-"+inputValue.tsId+"-"+inputValue.programId+"-"+inputValue.extraId+"_BDY";
		}
		return modifiedTitle;	
	}

	/**
	 * Returns only the path part, a prefix then the identifiers, with no host or port. A channel
	 * item's time gets the same shift and '+' replacement as in buildStreamUrl.
	 */
	public static String buildThumbnailKey(MediaItem inputValue){
		String intMinuteTitle = null;
		String concatYearly = null;
		if( inputValue.type.equals("rec")){
			intMinuteTitle = inputValue.folderId+"-"+inputValue.itemId;
			concatYearly = "VIDEOTHM";
		}else if( inputValue.type.equals("channel")){
			long channelUpdate = AppUtils.parseTokyoTime(inputValue.channelTime);
	        channelUpdate = channelUpdate-MediaItem.TKY_OFFSET_HOUR;
	        String channelTimeLang = AppUtils.formatTokyoTimestamp(channelUpdate);//JST時間に変換
	        //+を置き換え
	        channelTimeLang = channelTimeLang.replace("+", "P");//時間変換タイムゾーン
            intMinuteTitle =  (String.format("%1$04x", Integer.valueOf(inputValue.channelCode)) // Right aligned, 0 padding
                    + "-" + inputValue.serviceId
                    + "-" + inputValue.tsId
                    + "-" + inputValue.programId
                    + "-" + inputValue.extraId
                    + "-" + channelTimeLang
                    );
			concatYearly = "CHANNELTHM";
		}else if( inputValue.type.equals("tuner")){
            intMinuteTitle = (String.format("%1$04x", Integer.valueOf(inputValue.channelCode)) // Right aligned, 0 padding
                    + "-" + inputValue.serviceId
                    + "-" + inputValue.tsId
                    + "-" + inputValue.programId
                    + "-" + inputValue.extraId);
			concatYearly = "TUNERTHM";
		}
		if( inputValue.userDefined ){
			concatYearly += "-UD";
		}
		return concatYearly+"-"+intMinuteTitle;
	}
	
	public static String buildThumbnailUrl(String outerTitle, DeviceRecord dayNew, MediaItem visitLog) {
		String overrideSnippet = buildThumbnailKey(visitLog);
		return "http:" + "//"+outerTitle+":"+dayNew.session.getThumbnailPort()+"/"+overrideSnippet;
	}
}
