// Stand-in for the host platform: user information, answered from the entity store ("bos_user"), and for the
// launcher's user from the request context when the store has no record of it.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Users;
import kd.bos.url.UrlService;

public class UserServiceHelper {
    private static final String DEFAULT_AVATAR = "/images/pc/emotion/default_person_82_82.png";

    /** The known users among the ids, as maps of their fields. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : userIds) {
            Map<String, Object> m = Users.info(id);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    public static Map<String, Object> getUserInfoByID(Long userId) {
        Map<String, Object> m = Users.info(userId);
        return m == null ? new LinkedHashMap<>() : m;
    }

    /** One map per known user; each also carries the requested ids under "userID", in the order asked. */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> out = get(userIds);
        for (Map<String, Object> m : out) {
            m.put("userID", new ArrayList<>(userIds));
        }
        return out;
    }

    public static String getUsernameByUserid(Long userId) {
        return Users.name(userId);
    }

    /** Each user's picture url (its picturefield, or the default avatar). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullUrl) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (Long id : userIds) {
            Map<String, Object> m = Users.info(id);
            Object pic = m == null ? null : m.get("picturefield");
            String path = pic == null || String.valueOf(pic).isEmpty() ? DEFAULT_AVATAR : String.valueOf(pic);
            out.put(id, fullUrl && path.startsWith("/") ? UrlService.getDomainContextUrl() + path : path);
        }
        return out;
    }
}
