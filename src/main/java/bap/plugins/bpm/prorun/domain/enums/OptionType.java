/*
 * Lists the kinds of review operation, each with a Chinese display label, and turns any constant
 * into a small JSON object holding its name, position and label.
 */
package bap.plugins.bpm.prorun.domain.enums;

import bap.core.logger.LoggerBox;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 操作种类 枚举类
 */
public enum OptionType implements JSONString {

    CHECKSTATUSNO("审核状态"), // 审核状态
    CHECKSTATUSNAME("审核名称"), // 审核名称
    SELECTTRAN("选择路径"), // 选择路径
    APPROVE("是否同意"), // 是否同意
    CHECKPERSON("审核人"), // 审核人
    CHECKDATE("审核时间"); // 审核时间

    private String description; // 描述

    // 构造函数
    OptionType(String description)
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
        // The value follows declaration order, so inserting or reordering constants shifts it;
        // CHECKDATE is currently 5.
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
            // On failure the error is only logged, and the keys already added are still returned
            // as text.
            LoggerBox.EXCEPTION_LOGGER.record("枚举OptionType转JSON发生异常。", ex);
        }

        return jsonObject.toString();
    }
}
