/*
 * Bridges string-named calls from an engine to the com.galvivo.Promotion singleton and returns
 * results as JSON text. executeNative is the entry point. Four methods run at once on the calling
 * thread and return their JSON string directly. Every other known method is posted to the recent
 * activity's UI thread and returns an empty string straight away. Later results arrive through SDK
 * listeners: each builds a response with HivePlugin.createResponse from the ResultAPI and the
 * caller's param, adds its own fields, and passes the text to callEngine with the caller's target.
 * The only state is the ICallEngine from the constructor, which all listeners share.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
    /**
     * Receives every asynchronous reply as a target plus JSON text; it is assigned only by the
     * constructor.
     */
    private ICallEngine callEngine;

    public Promotion(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Shared reply path for the five show* listeners. It maps the view event to a
     * promotionEventType string: OPENED becomes OPEN, CLOSED becomes CLOSE and NEED_TO_EXIT
     * becomes EXIT, while the playback and GOBACK types keep their enum names. A type not listed
     * in the switch leaves the field absent. A JSON failure is swallowed, so the reply is still
     * sent.
     */
    private void promotionViewCallback(String target, final JSONObject paramObject, ResultAPI result, com.galvivo.Promotion.PromotionViewResultType resultType) {
        JSONObject resultObject = HivePlugin.createResponse(result, paramObject);
        try {
            switch (resultType) {
                case OPENED:   resultObject.put("promotionEventType", "OPEN");
                    break;
                case CLOSED:   resultObject.put("promotionEventType", "CLOSE");
                    break;
                case START_PLAYBACK: resultObject.put("promotionEventType", "START_PLAYBACK");
                    break;
                case FINISH_PLAYBACK:  resultObject.put("promotionEventType", "FINISH_PLAYBACK");
                    break;
                case NEED_TO_EXIT:   resultObject.put("promotionEventType", "EXIT");
                    break;
                case GOBACK: resultObject.put("promotionEventType", "GOBACK");
                    break;
            }
        } catch (Exception e) {
        }
        // Serialised after the try, so the engine gets a reply even when adding the event type
        // failed.
        String str = resultObject.toString();
        callEngine.callEngine(target, str);
    }

    /**
     * Encodes each byte as two lowercase hex digits, so {0x0A, (byte) 0xFF} gives "0aff". Null or
     * empty input returns null rather than an empty string.
     */
    public String byteArrayToHex(byte[] bArr)
    {
        if(bArr == null || bArr.length == 0){
            return null;
        }

        try {
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < bArr.length; i++)
            {
                // Masking with 0xff turns a signed byte into 0..255, so -1 becomes 255 and then
                // "ff". Values below 16 produce a single digit, so a zero is padded first: 10
                // gives "a", written as "0a".
                if ((bArr[i] & 0xff) < 0x10)
                    buffer.append("0");

                buffer.append(Long.toString(bArr[i] & 0xff, 16));
            }
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Routes a method name to its handler. Names matched in the Runnable get no synchronous
     * result; their replies, if any, come later through callEngine.
     */
    public String executeNative(final String method, final String target, final JSONObject param) {
        // These four run on the caller's thread, need no activity, and return their JSON response
        // (or "") directly.
        if ("getOfferwallState".equals(method)) {
            return getOfferwallState(target, param);
        }

        if ("setEngagementReady".equals(method)) {
            return setEngagementReady(target, param);
        }

        if ("processURI".equals(method)) {
            return processURI(target, param);
        }

        if ("updatePromotionData".equals(method)) {
            return updatePromotionData(target, param);
        }

        // Without an initialised activity, the UI-thread methods are dropped after logging. The
        // engine then gets "" and no later callback.
        if (!HiveActivity.INSTANCE.isActivityInitialized()) {
            com.galvivo.Logger.INSTANCE.v("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Handlers run on the UI thread and their return values are discarded. A name that matches
        // nothing here does nothing.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("showPromotion".equals(method)) {
                    showPromotion(target, param);
                } else if ("showNews".equals(method)) {
                    showNews(target, param);
                } else if ("showCustomContents".equals(method)) {
                    showCustomContents(target, param);
                } else if ("showOfferwall".equals(method)) {
                    showOfferwall(target, param);
                } else if ("showNativeReview".equals(method)) {
                    showNativeReview(target, param);
                } else if ("showExit".equals(method)) {
                    showExit(target, param);
                } else if ("getViewInfo".equals(method)) {
                    getViewInfo(target, param);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(target, param);
                } else if ("getBannerInfo".equals(method)) {
                    getBannerInfo(target, param);
                } else if ("getBannerInfoString".equals(method)) {
                    getBannerInfoString(target, param);
                } else if ("getAppInvitationData".equals(method)) {
                    getAppInvitationData(target, param);
                } else if ("showUAShare".equals(method)) {
                    showUAShare(target, param);
                } else if ("setAdditionalInfo".equals(method)) {
                    setAdditionalInfo(target, param);
                } else if ("setEngagementHandler".equals(method)) {
                    setEngagementHandler(target, param);
                }
            }
        });
        
        // Always empty for dispatched methods, because the real result has not been produced yet.
        return "";
    }

    /**
     * Replies once with an appInvitationData object. When the SDK passes null data, that object is
     * sent empty.
     */
    public String getAppInvitationData(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(ResultAPI result, com.galvivo.Promotion.AppInvitationData invitationData) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    JSONObject dataObject = new JSONObject();
                    if (invitationData != null) {
                        dataObject.put("inviteCommonLink", invitationData.getInviteCommonLink());
                        dataObject.put("inviteHivemsgLink", invitationData.getInviteHivemsgLink());
                        dataObject.put("inviteFacebookLink", invitationData.getInviteFacebookLink());
                        // A null or empty QR code gives null from byteArrayToHex. org.json's put
                        // with a null value removes the key, so qrcode is then absent.
                        dataObject.put("qrcode", byteArrayToHex(invitationData.getQrcode()));
                        dataObject.put("inviteMessage", invitationData.getInviteMessage());

                        JSONArray eachCampaignArray = new JSONArray();
                        // A null campaign list still yields an empty eachCampaignList array, so
                        // the key is always present when data exists.
                        if (invitationData.getEachCampaignList() != null) {
                            for (com.galvivo.Promotion.AppInvitationCampaign campaignObj : invitationData.getEachCampaignList()) {
                                eachCampaignArray.put(campaignObj.toJson());
                            }
                        }
                        dataObject.put("eachCampaignList", eachCampaignArray);

                        JSONArray stageCampaignArray = new JSONArray();
                        if (invitationData.getStageCampaignList() != null) {
                            for (com.galvivo.Promotion.AppInvitationCampaignStage stageCampaignObj : invitationData.getStageCampaignList()) {
                                stageCampaignArray.put(stageCampaignObj.toJson());
                            }
                        }
                        dataObject.put("stageCampaignList", stageCampaignArray);
                    }
                    // Runs even when invitationData is null. An exception part way through leaves
                    // a partly filled object that is still sent.
                    resultObject.put("appInvitationData", dataObject);
                } catch (Exception e) {
                }
                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Replies with badgeInfoList, which is an empty array when the SDK gives a null list.
     */
    public String getBadgeInfo(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> promotionBadgeList) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    JSONArray badgeInfoListArray = new JSONArray();
                    
                    if (promotionBadgeList != null) {
                        for (com.galvivo.Promotion.PromotionBadge badge : promotionBadgeList) {
                            badgeInfoListArray.put(badge.toJSON());
                        }
                    }

                    resultObject.put("badgeInfoList", badgeInfoListArray);
                } catch (Exception e) {
                }
                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Converts the text parameters to SDK enums before requesting banners. Missing keys read as ""
     * through optString and fall to the defaults.
     */
    public String getBannerInfo(final String target, final JSONObject param) {
        String campaignTypeStr = param.optString("campaignType");
        String bannerTypeStr = param.optString("bannerType");
        // Case-insensitive match with EVENT as the fallback: "Notice" gives NOTICE, "ALL" gives
        // ALL, and "" or any other text gives EVENT.
        com.galvivo.Promotion.PromotionCampaignType campaignType = com.galvivo.Promotion.PromotionCampaignType.EVENT;
        if (campaignTypeStr.toLowerCase().equals("notice")) campaignType = com.galvivo.Promotion.PromotionCampaignType.NOTICE;
        else if(campaignTypeStr.toLowerCase().equals("all")) campaignType = com.galvivo.Promotion.PromotionCampaignType.ALL;

        // Same scheme for the banner type: "great" gives GREAT, "small" gives SMALL, and anything
        // else gives ROLLING.
        com.galvivo.Promotion.PromotionBannerType bannerType = com.galvivo.Promotion.PromotionBannerType.ROLLING;
        if (bannerTypeStr.toLowerCase().equals("great")) bannerType = com.galvivo.Promotion.PromotionBannerType.GREAT;
        else if(bannerTypeStr.toLowerCase().equals("small")) bannerType = com.galvivo.Promotion.PromotionBannerType.SMALL;

        com.galvivo.Promotion.INSTANCE.getBannerInfo(campaignType, bannerType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBanner> promotionBannerList) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    JSONArray bannerInfoListArray = new JSONArray();

                    if (promotionBannerList != null) {
                        for (com.galvivo.Promotion.PromotionBanner banner : promotionBannerList) {
                            bannerInfoListArray.put(banner.toJSON());
                        }
                    }

                    resultObject.put("bannerInfoList", bannerInfoListArray);
                } catch (Exception e) {
                }
                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Unlike getBannerInfo, this passes the type names to the SDK as raw strings with no mapping
     * or defaults.
     */
    public String getBannerInfoString(final String target, final JSONObject param) {
        String campaignTypeStr = param.optString("campaignType");
        String bannerTypeStr = param.optString("bannerType");

        String campaignType = "";
        String bannerType = "";

        // Missing or empty parameters are passed as empty strings, never null.
        if (!TextUtils.isEmpty(campaignTypeStr)) campaignType = campaignTypeStr;
        if (!TextUtils.isEmpty(bannerTypeStr)) bannerType = bannerTypeStr;

        com.galvivo.Promotion.INSTANCE.getBannerInfoString(campaignType, bannerType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBanner> promotionBannerList) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    JSONArray bannerInfoListArray = new JSONArray();

                    if (promotionBannerList != null) {
                        for (com.galvivo.Promotion.PromotionBanner banner : promotionBannerList) {
                            bannerInfoListArray.put(banner.toJSON());
                        }
                    }

                    resultObject.put("bannerInfoList", bannerInfoListArray);
                } catch (Exception e) {
                }
                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Synchronous. A null ResultAPI is given to createResponse because the SDK returns the state
     * directly, not a result.
     */
    public String getOfferwallState(final String target, final JSONObject param) {
        JSONObject resultObject = HivePlugin.createResponse(null, param);
        try {
            // The enum's name() is sent, so the engine sees the exact constant name.
            resultObject.put("offerwallState", com.galvivo.Promotion.INSTANCE.getOfferwallState().name());
        } catch (Exception e) {
        }
        return resultObject.toString();
    }

    public String getViewInfo(final String target, final JSONObject param) {
        // The text is upper-cased with Locale.US and resolved by valueOf. A missing or unknown
        // name throws IllegalArgumentException before the SDK is called, so the engine gets no
        // reply.
        com.galvivo.Promotion.PromotionCustomType customType = com.galvivo.Promotion.PromotionCustomType.valueOf(param.optString("customType").toUpperCase(Locale.US));
        String contentsKey = param.optString("contentsKey");
        com.galvivo.Promotion.INSTANCE.getViewInfo(customType, contentsKey, new com.galvivo.Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> promotionList) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    JSONArray viewInfoArray = new JSONArray();

                    if (promotionList != null) {
                        for (com.galvivo.Promotion.PromotionViewInfo promotionViewInfo : promotionList) {
                            viewInfoArray.put(promotionViewInfo.toJSON());
                        }
                    }

                    resultObject.put("viewInfoList", viewInfoArray);
                } catch (Exception e) {
                }
                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Synchronous: it reads the "URI" key, which is "" when absent, and returns the SDK's Boolean
     * under processURI.
     */
    public String processURI(String target, final JSONObject param) {
        String uri = param.optString("URI");
        // The Boolean is stored as is; if the SDK returns null, put removes the key and processURI
        // is absent.
        Boolean result = com.galvivo.Promotion.INSTANCE.processURI(uri);

        JSONObject resultObject = HivePlugin.createResponse(null, param);

        try {
            resultObject.put("processURI", result);
        } catch (Exception e) {
        }

        return resultObject.toString();
    }

    /**
     * Reads its value from a key also named setAdditionalInfo. It sends no reply.
     */
    public String setAdditionalInfo(final String target, final JSONObject param) {
        String info = param.optString("setAdditionalInfo");
        com.galvivo.Promotion.INSTANCE.setAdditionalInfo(info);
        
        return "";
    }

    /**
     * Registers one listener that replies on every engagement event. Each reply reuses the target
     * and param captured by this call.
     */
    public String setEngagementHandler(final String target, final JSONObject param) {
        com.galvivo.Promotion.EngagementListener listener = new com.galvivo.Promotion.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, com.galvivo.Promotion.EngagementEventType eventType, com.galvivo.Promotion.EngagementEventState eventState, JSONObject extra) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);
                try {
                    // The event type and state are sent as enum names.
                    resultObject.put("engagementEventType", eventType.name());
                    resultObject.put("engagementEventState", eventState.name());
                    // extra may be null, in which case put drops the param key.
                    resultObject.put("param", extra);
                } catch (JSONException e) {
                }

                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        };

        com.galvivo.Promotion.INSTANCE.setEngagementListener(listener);
        
        return "";
    }

    /**
     * Synchronous. A missing or non-boolean isReady reads as false through optBoolean, and the
     * SDK's ResultAPI becomes the returned response.
     */
    public String setEngagementReady(final String target, final JSONObject param) {
        Boolean isReady = param.optBoolean("isReady");
        ResultAPI result = com.galvivo.Promotion.INSTANCE.setEngagementReady(isReady);

        return HivePlugin.createResponse(result, param).toString();
    }

    public String showCustomContents(final String target, final JSONObject param) {
        // Same valueOf resolution as getViewInfo: an unknown or missing customType throws before
        // any view opens, and no event reaches the engine.
        com.galvivo.Promotion.PromotionCustomType customType = com.galvivo.Promotion.PromotionCustomType.valueOf(param.optString("customType").toUpperCase(Locale.US));
        String contentsKey = param.optString("contentsKey");
        com.galvivo.Promotion.INSTANCE.showCustomContents(customType, contentsKey, new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                promotionViewCallback(target, param, result, type);
            }
        });
        
        return "";
    }

    /**
     * The exit view's events are relayed through promotionViewCallback like the other views.
     */
    public String showExit(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.showExit(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                promotionViewCallback(target, param, result, type);
            }
        });
        
        return "";
    }

    /**
     * Fire-and-forget: the SDK call takes no listener, so the engine gets no reply.
     */
    public String showNativeReview(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.showNativeReview();
        
        return "";
    }

    /**
     * A missing menu key is passed as "".
     */
    public String showNews(final String target, final JSONObject param) {
        String menu = param.optString("menu");
        com.galvivo.Promotion.INSTANCE.showNews(menu, new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                promotionViewCallback(target, param, result, type);
            }
        });
        
        return "";
    }

    /**
     * Offerwall view events are forwarded through the same event-type mapping as the other views.
     */
    public String showOfferwall(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                promotionViewCallback(target, param, result, type);
            }
        });
        
        return "";
    }

    public String showPromotion(final String target, final JSONObject param) {
        // The promotion type is resolved like the custom type, so unknown text throws before the
        // SDK call. A missing isForced reads as false.
        com.galvivo.Promotion.PromotionViewType promotionType = com.galvivo.Promotion.PromotionViewType.valueOf(param.optString("promotionType").toUpperCase(Locale.US));
        Boolean isForced = param.optBoolean("isForced");
        com.galvivo.Promotion.INSTANCE.showPromotion(promotionType, isForced, new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                promotionViewCallback(target, param, result, type);
            }
        });
        
        return "";
    }

    /**
     * The share reply holds only the fields createResponse builds from the result and param.
     */
    public String showUAShare(final String target, final JSONObject param) {
        String inviteMessage = param.optString("inviteMessage");
        String inviteLink = param.optString("inviteLink");

        com.galvivo.Promotion.INSTANCE.showUAShare(inviteMessage, inviteLink, new com.galvivo.Promotion.PromotionShareListener() {
            @Override
            public void onPromotionShare(ResultAPI result) {
                JSONObject resultObject = HivePlugin.createResponse(result, param);

                String str = resultObject.toString();
                callEngine.callEngine(target, str);
            }
        });
        
        return "";
    }

    /**
     * Synchronous and reply-free. The engine only learns that the request was issued.
     */
    public String updatePromotionData(final String target, final JSONObject param) {
        com.galvivo.Promotion.INSTANCE.updatePromotionData();
        
        return "";
    }
}
