// Stand-in for the host platform: the attachments of a bill, read from the store's "bos_attachment" records
// (fbilltype, finterid, fattachmentpanel, ffileid, fattachmentname, ...); their files live in the attachment file service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FileStore;
import kd.bos.stub.StoreValues;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private static List<DynamicObject> records(String formId, Object pkId, String attachKey) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : EntityStore.list(ENTITY)) {
            if (StoreValues.same(StoreValues.plain(d, "fbilltype"), formId)
                    && StoreValues.same(StoreValues.plain(d, "finterid"), pkId)
                    && (attachKey == null || StoreValues.same(StoreValues.plain(d, "fattachmentpanel"), attachKey))) {
                out.add(d);
            }
        }
        return out;
    }

    private static Object uid(DynamicObject d) {
        Object uid = StoreValues.plain(d, "fuid");
        return uid == null ? String.valueOf(d.getPkValue()) : uid;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject d : records(formId, pkId, attachKey)) {
            Map<String, Object> m = new LinkedHashMap<>();
            String path = StoreValues.string(d, "ffileid");
            m.put("id", d.getPkValue());
            m.put("uid", uid(d));
            m.put("name", StoreValues.string(d, "fattachmentname"));
            m.put("size", StoreValues.plain(d, "fattachmentsize"));
            m.put("type", StoreValues.string(d, "fextname"));
            m.put("url", UrlService.getAttachmentFullUrl(path));
            m.put("createdate", StoreValues.plain(d, "fcreatetime"));
            m.put("entityNum", formId);
            m.put("billPkId", String.valueOf(pkId));
            m.put("attachKey", StoreValues.string(d, "fattachmentpanel"));
            out.add(m);
        }
        return out;
    }

    /** Removes the bill's attachment with that uid, and its file. */
    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject d : records(formId, pkId, null)) {
            if (StoreValues.same(uid(d), uid)) {
                String path = StoreValues.string(d, "ffileid");
                if (path != null) {
                    FileStore.remove(FileServiceFactory.getAttachmentFileService().pathOf(path));
                }
                EntityStore.delete(ENTITY, d.getPkValue());
            }
        }
    }
}
