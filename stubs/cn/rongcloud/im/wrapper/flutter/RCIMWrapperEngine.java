// Stand-in for the IM library's engine: turns a received payload into the registered message class whose
// @MessageTag names the payload's object name.
package cn.rongcloud.im.wrapper.flutter;

import android.content.Context;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import java.util.List;

public class RCIMWrapperEngine {
    public List<Class<? extends MessageContent>> messageContentClassList;
    Context context;

    public MessageContent decodeMessage(String objectName, byte[] content) throws ReflectiveOperationException {
        if (messageContentClassList == null) {
            return null;
        }
        for (Class<? extends MessageContent> type : messageContentClassList) {
            MessageTag tag = type.getAnnotation(MessageTag.class);
            if (tag != null && tag.value().equals(objectName)) {
                return type.getConstructor(byte[].class).newInstance((Object) content);
            }
        }
        return null;
    }
}
