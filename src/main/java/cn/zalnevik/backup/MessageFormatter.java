/*
 * Builds the HTML for one message by filling a raw HTML template with String.format.
 */
package cn.zalnevik.backup;

import cn.zalnevik.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;

public class MessageFormatter {
    private static MessageFormatter instance;

    public static MessageFormatter getInstance() {
        if (instance == null) {
            synchronized (MessageFormatter.class) {
                if (instance == null) {
                    instance = new MessageFormatter();
                }
            }
        }
        return instance;
    }

    /**
     * html加载格式
     * @param content 内容
     * @param author 作者
     * @return 拼接后的html
     */
    public String buildMessage(String content, String author) {
        String format = ResourceUtils.getString2(R.string.current_message) + content;
        String answerTip = ResourceUtils.getString2(R.string.to_answer);
        String deleteTip = ResourceUtils.getString2(R.string.to_delete);
        // Arguments go in this order: localized prefix plus content, author, answer label, delete
        // label, so the template's placeholders must take four values. A "%" inside the content is
        // not parsed, as it is passed as an argument.
        return String.format(FileUtils.readRawText(R.raw.qa_detail), format, author, answerTip, deleteTip);
    }
}
