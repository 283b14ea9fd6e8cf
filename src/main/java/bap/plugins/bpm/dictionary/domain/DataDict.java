/*
 * JPA entity on table bpm_dict for one data dictionary value. It declares only a name and an
 * ordering index. Its id, category, deletion flag, validity flag and creator/modifier fields come
 * from inherited state. It exposes the id to RcsEntity as field name, key and value. As a
 * JSONString, it supplies its own JSON text through toJSONString, which DataDicService returns
 * from every *2JSON method.
 */
package bap.plugins.bpm.dictionary.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 数据字典实体类
 *
 */
@Entity
@Description("数据字典")
@Table(name = "bpm_dict")
public class DataDict extends CatagoryEntity implements RcsEntity, JSONString {

    @Description("字典值名称")
    @Column(name = "name", length = 128)
    private String name;//字典值名称
    @Description("排序索引")
    @Column(name = "ordercode", length = 11)
    private int orderCode;//排序索引

    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading rows.
     */
    public DataDict(){}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(int orderCode) {
        this.orderCode = orderCode;
    }

    @Override
    public String getRcsField() {
        return "id";
    }

    @Override
    public Object getRcsKey() {
        // Key and value both resolve to the entity id, matching the field name "id" given above.
        return this.getId();
    }

    @Override
    public Object getRcsValue() {
        return this.id;
    }

    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("catagory", catagory);
            jsonObject.put("name", name);
            jsonObject.put("orderCode", orderCode);
            jsonObject.put("deleted", deleted);
            // isValid becomes a nested object, e.g. true gives {"value":true,"description":"有效"}
            // and false gives description "无效", so clients get a display label with the flag.
            jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
            jsonObject.put("chuangJR", chuangJR);
            jsonObject.put("chuangJShJ", chuangJShJ);
            jsonObject.put("xiuGR", xiuGR);
            jsonObject.put("xiuGShJ", xiuGShJ);
        } catch (JSONException e) {
            // A failing put is only logged; the object is still returned with the keys added
            // before the failure.
            LoggerBox.EXCEPTION_LOGGER.record("数据字典转JSON发生异常。", e);
        }

        return jsonObject.toString();
    }
}
