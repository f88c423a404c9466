/*
 * Records report shares in the eb_reportshare table, notifies receivers through the message
 * center, and answers whether a report has been shared out or shared to the current user.
 * sendMessageToReceivers builds a form URL for either a difference-analysis or an
 * execution-analysis report and returns the message id, the kind of value saveReportShare stores
 * as each row's messageid. saveReportShare writes one row per receiver and gives repeat shares of
 * the same report a numbered suffix. The check methods filter eb_reportshare on reportid, compared
 * as a string.
 */
package kd.epm.eb.business.executeanalyse;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 报表共享：保存到报表共享表中，以及发送待阅消息
 */
public class ReportShareHelper {

    /**
     * 发送消息给被共享者
     *
     * @param shareUserIds
     * @param reportId
     * @param reportType
     * @param dataJson
     * @param modelId
     * @param datasetId
     */
    public static Long sendMessageToReceivers(List<Long> shareUserIds,Long reportId, String reportType,  String dataJson,Long modelId, Long datasetId) {
        //待阅标题、内容、跳转地址、消息标签
        ILocaleString title = new LocaleString();
        ILocaleString tag = new LocaleString();
        /**
         * 差异分析方案简版活页的id:eb_diffanalysis
         * 执行分析方案简板活页的id ：eb_execanalysereport
         */
        StringBuilder params = new StringBuilder("/?formId=");
        // Any reportType other than the MULTI_DIM value, including null, takes the
        // execution-analysis branch and its URL.
        String typeName = null;
        if (AnalyseType.MULTI_DIM.getValue().equals(reportType)) {
            typeName = AnalyseType.MULTI_DIM.getDesc();
            params.append("eb_diffanalysis")
                    .append("&eb_diffanalyzescheme=").append(reportId)
                    .append("&KEY_MODEL_ID=").append(modelId)
                    .append("&eb_dataset=").append(datasetId);
        } else {
            typeName = AnalyseType.EXECUTE.getDesc();
            // dataJson is URL-encoded before it is appended to the URL; only this branch
            // carries it.
            params.append("eb_execanalysereport")
                    .append("&schemeId=").append(reportId)
                    .append("&model=").append(modelId)
                    .append("&dataset=").append(datasetId)
                    .append("&data=").append(encodeParam(dataJson))
                    .append("&type=report");
        }
        // A null dataJson has already been written as the text data=null, since encodeParam passes
        // null through and StringBuilder.append(null) prints "null".
        params.append("&isFormEnjoy=true");// 标记这是共享打开的

        // 你好，%1给你分享了%2，请打开链接查看
        tag.setLocaleValue(typeName);
        // %1 is filled with the current user's name and %2 with the type description; the same
        // text serves as the message content, and the tag shows the type description alone.
        title.setLocaleValue(ResManager.loadResFormat(
                "你好，%1给你分享了%2，请打开链接查看",
                "ReportShareHelper_0",
                "epm-eb-business",
                RequestContext.get().getUserName(), typeName));

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        messageInfo.setUserIds(shareUserIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);

        String currentUrl = UrlService.getDomainContextUrl();
        // The link is the domain context URL followed directly by the query string, which starts
        // with "/?formId=".
        messageInfo.setContentUrl(currentUrl + params);

        // Returns the id the message center assigns; this method writes nothing to eb_reportshare.
        Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);

        return msgId;
    }

    /**
     * 保存活页共享表
     *
     * @param receivers
     * @param msgId
     * @param modelId
     * @param shareCache
     * @param dataJson
     */
    public static void saveReportShare(List<Long> receivers, Long msgId, Long modelId, String shareCache, String dataJson){
        // shareCache must be JSON with the keys reportType, reportName, reportId and datasetId; a
        // missing key gives null for that field, and a null receivers list fails at
        // receivers.size().
        @SuppressWarnings("unchecked")
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        List<DynamicObject> saveList = new ArrayList<>(receivers.size());
        for (Long receiverId : receivers) {
            // Read inside the loop so each receiver starts from the plain reportName; otherwise
            // one receiver's "-默认n" suffix would carry into the next name.
            String reportType = shareMap.get("reportType");
            String reportName = shareMap.get("reportName");
            Long seq = 0L;
            // 校验是否存在重复分享给同一人的情况 有则加1
            QFilter qFilter = new QFilter("modelid", "=", modelId);
            qFilter.and("receiver", "=", receiverId);
            qFilter.and("reportid", "=", shareMap.get("reportId"));
            DynamicObjectCollection shareList = QueryServiceHelper.query("eb_reportshare", "number", new QFilter[]{qFilter}, "sharedate desc");
            if (shareList != null && shareList.size() > 0) {
                // Only the newest row's number decides the next sequence.
                DynamicObject shareObj = shareList.get(0);
                String number = shareObj.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    // The part after the first underscore must be numeric, or BigDecimal throws
                    // NumberFormatException. Example: a newest number T_2 gives seq 3, a newest
                    // number T with no underscore gives seq 1, and an empty number leaves seq 0.
                    String[] numberArr = number.split("\\_");
                    if (numberArr.length > 1) {
                        seq = new BigDecimal(numberArr[1]).add(new BigDecimal(1)).longValue();
                    }else{
                        seq = 1L;
                    }
                }
            }
            String reportNumber = reportType;
            // seq 0 means no earlier share, so the number is reportType alone and the name is
            // unchanged. seq 3 gives reportType + "_3" and a name formatted from the resource
            // pattern with the name and 3.
            if (seq != 0L){
                reportNumber = reportType + "_" + seq;
                // %1-默认%2
                reportName = ResManager.loadResFormat(
                        "%1-默认%2",
                        "ReportShareHelper_1",
                        "epm-eb-business",
                        reportName,seq);
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportshare");
            dynamicObject.set("number", reportNumber);
            dynamicObject.set("name", reportName);
            dynamicObject.set("sharers", UserUtils.getUserId());                        //分享人
            dynamicObject.set("receiver", receiverId);                                  //被分享人
            dynamicObject.set("islook", "B");                                           //是否查看过
            dynamicObject.set("messageid", msgId);                                      //消息ID
            dynamicObject.set("sharestatus", "A");                                      //共享状态
            dynamicObject.set("status", "A");                                           //可用
            dynamicObject.set("sharedate", TimeServiceHelper.now());                    //分享日期
            // flagid is a millisecond timestamp in yyMMddHHmmssSSS form, so rows built within the
            // same millisecond share a flag.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmssSSS");
            String flagId = sdf.format(new Date());
            dynamicObject.set("flagid", flagId);                                        //分享标识
            dynamicObject.set("modelid", modelId);                                      //模型ID
            // Uses the same MULTI_DIM test as the message URL, so the stored row and the link
            // agree on the analysis kind.
            if (AnalyseType.MULTI_DIM.getValue().equals(reportType)){                   //报表模板类型  M:差异分析
                dynamicObject.set("templatetype", "M");
                dynamicObject.set("formid", "eb_diffanalysis_scheme");
            }else{
                dynamicObject.set("templatetype", "E");                                 //E:执行分析
                dynamicObject.set("formid", "eb_execanalysescheme");
            }
            dynamicObject.set("reportid", shareMap.get("reportId"));                    //报表ID
            dynamicObject.set("reportcatalog", "0");                                    //0:分析方案
            dynamicObject.set("dataset", shareMap.get("datasetId"));                    //数据集
            dynamicObject.set("data", dataJson);                                        //data
            saveList.add(dynamicObject);
        }
        // All rows are saved in one call after the loop. The sequence lookup above sees stored
        // rows only, so a receiver id listed twice gets the same sequence both times.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    /**
     * 检验当前报告是否被共享出去
     *
     * @param reportId 报告ID
     * @return 是否被共享
     */
    public static boolean checkSingleEnjoyed(Long reportId){
        // Null or 0 throws a KDBizException; the id is turned into a string before it is compared
        // with reportid.
        if (reportId == null || reportId == 0L){
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportId为空，请检查。", "ReportShareHelper_2", "epm-eb-business"));
        }
        // Only rows with sharestatus A count, which is the value saveReportShare writes.
        QFilter qFilter = new QFilter("reportid", "=", String.valueOf(reportId));
        qFilter.and("sharestatus", "=", "A");
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * 检验当前报告是否被共享出去
     *
     * @param reportId 报告ID
     * @return 是否被共享
     */
    public static boolean checkSingleEnjoyed(String reportId){
        // Rejects null and empty ids with the same message key as the Long overload.
        if (StringUtils.isEmpty(reportId) ){
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportId为空，请检查。", "ReportShareHelper_2", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("reportid", "=", reportId);
        qFilter.and("sharestatus", "=", "A");
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * 检验当前报告是否被共享出去
     *
     * @param reportIds 报告ID
     * @return 是否被共享
     */
    public static boolean checkEnjoyed(List<String> reportIds){
        // Null or empty lists throw; the result is true if any one id has an active share row.
        if (reportIds ==null || reportIds.size() == 0){
            throw new KDBizException(ResManager.loadKDString("检验是否分享的reportIds为空，请检查。", "ReportShareHelper_4", "epm-eb-business"));
        }
        QFilter qFilter = new QFilter("reportid", "in", reportIds);
        qFilter.and("sharestatus", "=", "A");
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * 检验当前报告是否是被共享过来
     *
     * @param reportId 报告ID
     * @return 是否被共享
     */
    public static boolean checkIsReceiver(Long reportId){
        // Unlike the other checks this one ignores sharestatus, and it skips rows where the
        // current user shared to themselves.
        if (reportId == null || reportId == 0L){
            throw new KDBizException(ResManager.loadKDString("检验是否被分享者的reportId为空，请检查。", "ReportShareHelper_5", "epm-eb-business"));
        }
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("reportid", "=", String.valueOf(reportId));
        qFilter.and("sharers", "!=", userId);
        qFilter.and("receiver", "=", userId);
        return QueryServiceHelper.exists("eb_reportshare", new QFilter[] {qFilter});
    }

    /**
     * 获取共享给当前用户的所有报告ID
     * @return 报告ID列表
     */
    public static List<Long> getSharedReport(){
        // Returns one entry per matching row, so a report shared to the user twice appears twice;
        // each reportid must parse as a long, or Long.parseLong throws.
        Long userId = UserUtils.getUserId();
        QFilter qFilter = new QFilter("sharestatus", "=", "A");
        qFilter.and("sharers", "!=", userId);
        qFilter.and("receiver", "=", userId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportshare", "reportid", new QFilter[]{qFilter});
        return query.stream().map(e -> Long.parseLong(e.getString("reportid")))
                .collect(Collectors.toList());
    }

    /**
     * Uses form encoding, so spaces become +, and null is returned unchanged. Every Java platform
     * must support UTF-8, so the catch branch is not reached in practice.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
