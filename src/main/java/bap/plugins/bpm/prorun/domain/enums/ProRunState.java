/*
 * Enumerates process-run states from draft to finish, each with a Chinese label, and serializes a
 * state as JSON holding its name, position and label.
 */
package bap.plugins.bpm.prorun.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 流程运行状态 枚举类
 */
public enum ProRunState implements JSONString {

    DRAFT("草稿"), // 草稿状态
    START("开始"), // 开始状态
    TASK("任务"), // 任务状态
    RETURNAGAIN("回退"), // 回退状态
    TASKJUMP("跳签"), // 跳签状态
    /**
     * END and FINISH share the label "结束", so a description does not identify one state; compare
     * by name or ordinal.
     */
    END("结束"), // 结束状态
    NONODE("无结点"), // 无结点
    FINISH("结束"); // 结束状态

    private String description; // 描述
    // 构造方法
    ProRunState(String description)
    {
        this.description = description;
    }

    /**
     * 获取描述信息
     * @return 描述信息
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取顺序值
     * @return 顺序值
     */
    public int getOrdinal()
    {
        // Ranges from 0 for DRAFT to 7 for FINISH, following declaration order.
        return ordinal();
    }

    /**
     * 枚举转JSON字符串
     * @return JSON字符串
     */
    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("name", name());
            jsonObject.put("ordinal", ordinal());
            jsonObject.put("description", description);
        }
        catch (JSONException ex)
        {
            LoggerBox.EXCEPTION_LOGGER.record("枚举ProRunState转JSON发生异常。", ex);
        }

        return jsonObject.toString();
    }
}
