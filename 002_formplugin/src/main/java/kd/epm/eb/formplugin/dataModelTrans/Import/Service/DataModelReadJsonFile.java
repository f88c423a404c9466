/*
 * Loads an import payload as a fastjson JSONObject, either from a JSON object already held by the
 * import parameters or by downloading a temp-cache file named by the query string of the
 * parameter's file URL. The downloaded text is classified by its leading characters and turned
 * into JSON by AES decryption, Base64 decoding, restricted Java deserialization or used as it is.
 * When a form ID is given, only that form's sub-object is returned; the two getters at the end
 * narrow an already loaded object to a form and then a table. One shared instance is served
 * through a lazily initialised holder class.
 */
package kd.epm.eb.formplugin.dataModelTrans.Import.Service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

public class DataModelReadJsonFile {
    private static Log log = LogFactory.getLog(DataModelReadJsonFile.class);

    /**
     * Class names that the deserializer in readAllowedObject will resolve; any other class met in
     * the stream stops reading with InvalidClassException. "[B" is the JVM name of byte[].
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
            "java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character",
            "java.math.BigDecimal", "java.math.BigInteger", "[B", "java.util.HashMap", "java.util.LinkedHashMap",
            "java.util.ArrayList", "java.util.Date", "com.alibaba.fastjson.JSONObject", "com.alibaba.fastjson.JSONArray"));

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that happen once.
     */
    private static class InnerClass {
        private static DataModelReadJsonFile instance = new DataModelReadJsonFile();
    }

    public static DataModelReadJsonFile getInstance() {
        return InnerClass.instance;
    }

    private DataModelReadJsonFile() {
    }

    /**
     * Returns the whole payload when formID is empty, else the payload's entry for formID, or null
     * if there is none; any failure while reading is rethrown as KDBizException.
     */
    public JSONObject readJsonFile(DataModelImportParam importParam, String formID) {
        String fileUrl = importParam.getFileUrl();
        JSONObject apiJsonObject = importParam.getJsonAllObject();
        // A payload already supplied on the parameters wins, and no file is read.
        if (apiJsonObject != null)
            return StringUtils.isEmpty(formID) ? apiJsonObject : apiJsonObject.getJSONObject(formID);
        JSONObject jsonObject = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        int temp = 0;
        int len = 0;
        InputStream inStream = null;
        try {
            // The file URL's query string carries configKey and id, which identify the temp-cache
            // entry; each pair is split at "=" into the map.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new LinkedHashMap<String, String>(queryParams.length);
            for (String queryParam : queryParams) {//处理参数
                String[] keyValue = queryParam.split("=");
                downloadFileParams.put(keyValue[0], keyValue[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
            inStream = content.getInputStream();

            DataModelUtil.doLog("readJsonFile_inStream.read()", log);
            int attachSize = importParam.getAttachmentsize();
            // The buffer is sized from the attachment limit in MB, e.g. attachSize 5 gives
            // 5,242,880 bytes; a longer stream overruns it and is reported below as "file is too
            // large".
            byte[] bt = new byte[1024 * 1024 * attachSize];

            // Reads one byte at a time until end of stream, so len ends as the byte count.
            while ((temp = inStream.read()) != -1) {
                bt[len] = (byte) temp;
                len++;
            }
            DataModelUtil.doLog("readJsonFile_JSONObject.parseObject", log);

            String sourceJson = new String(bt, 0, len);
            Object jsonObj = getEncryptJson(sourceJson);
            // getEncryptJson returns a String for decrypted, Base64 or plain text, a deserialized
            // object otherwise, or null when no prefix matched; null skips parsing, survives the
            // cast and stays null.
            if (jsonObj instanceof String) {
                jsonObject = JSONObject.parseObject((String) jsonObj, Feature.OrderedField);
            } else {
                jsonObject = (JSONObject) jsonObj;
            }

            DataModelUtil.doLog("readJsonFile_after_JSONObject.parseObject", log);

            // With a form ID, narrow to that form's object; a null payload stays null rather than
            // failing.
            if (!StringUtils.isEmpty(formID))
                jsonObject = (jsonObject == null) ? null : jsonObject.getJSONObject(formID);
        } catch (ArrayIndexOutOfBoundsException e) {
            DataModelUtil.doLog("largeFile_readJsonFile." + e, log);
            throw new KDBizException("file is too large.");
        } catch (Exception e) {
            DataModelUtil.doLog("getEncryptJson_readJsonFile." + e, log);
            throw new KDBizException(e.getMessage() + DataModelCommon.getInstance().getStackTraceStr(e));
        } finally {
            // Close errors are ignored so they cannot replace the result or an exception already
            // being thrown.
            try {
                if (inStream != null)
                    inStream.close();
            } catch (Exception exception) {
            }
        }
        return jsonObject;
    }

    /**
     * Picks the decoding by the text's leading characters. The checks are separate ifs, but no two
     * prefixes can both match, so at most one branch runs and text matching none yields null. Any
     * decoding failure becomes a KDBizException asking the user to export the model again and
     * re-import.
     */
    private Object getEncryptJson(String sourceJson) {
        Object encryPtJson = null;

        try {
            if (sourceJson.startsWith("MH")) {
                encryPtJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
            }
            if (sourceJson.startsWith("ey")) {
                byte[] decode = Base64.getDecoder().decode(sourceJson);
                encryPtJson = new String(decode, "UTF-8");
            }
            if (sourceJson.startsWith("rO")) {
                encryPtJson = readAllowedObject(sourceJson);
            }
            if (sourceJson.startsWith("{\"")) {
                encryPtJson = sourceJson;
            }
            // A quoted serialized string: the first and last characters are dropped so the decoder
            // sees only the text between the quotes.
            if (sourceJson.startsWith("\"rO")) {
                encryPtJson = readAllowedObject(sourceJson.substring(1, sourceJson.length() - 1));
            }

            return encryPtJson;
        } catch (Exception e) {
            DataModelUtil.doLog("getEncryptJson_Base64." + e.getMessage(), log);
            throw new KDBizException(ResManager.loadResFormat("格式错误或者秘钥不对，请重新导出体系后再导入。", "DataModelReadJsonFile_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Decodes with the MIME decoder, which skips line separators in the text, then reads one
     * object whose class and every nested class must be in ALLOWED_CLASSES. resolveClass loads
     * with initialize=false, so static initializers do not run during resolution;
     * try-with-resources closes the stream.
     */
    private static Object readAllowedObject(String base64) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!ALLOWED_CLASSES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "unsupported class");
                return Class.forName(desc.getName(), false, DataModelReadJsonFile.class.getClassLoader());
            }
        }) {
            return ois.readObject();
        }
    }

    /**
     * Tries AES decryption; on any failure the input is returned unchanged, so text that is not
     * encrypted passes through.
     */
    public String transEncryptStr(String sourceJson) {
        try {
            sourceJson = EncrypterFactory.getAesEncrypter().decrypt(sourceJson);
        } catch (Exception e) {
            return sourceJson;
        }
        return sourceJson;
    }

    /**
     * Null-tolerant lookup of one form's object; gives null if the payload is null or has no such
     * key.
     */
    public JSONObject getFormDatasFromJson(JSONObject allJsonObject, String formID) {
        if (allJsonObject == null)
            return null;
        return allJsonObject.getJSONObject(formID);
    }

    /**
     * Narrows to the form, then returns that form's array under tableName, or null when either
     * level is missing.
     */
    public JSONArray getTableDatasFromJson(JSONObject allJsonObject, String formID, String tableName) {
        JSONObject formIdDatas = getFormDatasFromJson(allJsonObject, formID);
        if (formIdDatas == null) return null;
        return formIdDatas.getJSONArray(tableName);
    }
}
