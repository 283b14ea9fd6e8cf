/*
 * JPA entity for table bpm_bus_def holding a business definition's name, description, release flag
 * and a lazily loaded link to its main business entity, with id, category, validity, deletion and
 * audit fields inherited. It serialises itself through JSONString.toJSONString, whose output the
 * service hands back as response bodies, and it implements RcsEntity by keying on its id.
 */
package bap.plugins.bpm.businessdefinition.domain;

import bap.core.annotation.Description;
import bap.core.domain.RcsEntity;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.businessentity.domain.BusEntity;
import bap.plugins.bpm.core.superclass.CatagoryEntity;
import bap.util.rest.RESTUtil;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
* <p> Description : 用于对应数据库的【业务定义】领域对象</p>
*/
@Entity
@Description("业务定义")
@Table(name="bpm_bus_def")
public class BusDefinition extends CatagoryEntity implements RcsEntity, JSONString {

    @Description("名称")
    @Column(name = "name", length = 128) 
    private String name;

    @Description("描述")
    @Column(name = "description", length = 128) 
    private String description;
    
    /**
     * Primitive boolean, so a row bound without a value defaults to false; the service's release
     * method sets it to true and its update method leaves it unchanged.
     */
    @Description("是否发布")
    @Column(name = "isReleased")
    private boolean isReleased;
    
    /**
     * busentityid is the foreign-key column; it is stored as null when the service receives an
     * empty entity id.
     */
    @Description("主实体")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="busentityid")
    private BusEntity busEntity;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    
    /**
     * Named isReleased with setter setReleased, so bean-style binding and JSP access see a
     * property called released.
     */
    public boolean isReleased() {
        return isReleased;
    }

    
    public void setReleased(boolean isReleased) {
        this.isReleased = isReleased;
    }

    public BusEntity getBusEntity() {
        return busEntity;
    }

    public void setBusEntity(BusEntity busEntity) {
        this.busEntity = busEntity;
    }

    @Override
    public String getRcsField() {
        // RcsEntity identifies the record by the field "id"; key and value are both the id, one
        // read through the getter and one through the field.
        return "id";
    }

    @Override
    public Object getRcsKey() {
        return getId();
    }

    @Override
    public Object getRcsValue() {
        return id;
    }
    
    @Override
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // org.json's put removes a key given a null value, so any null field here is left out
            // of the output rather than written as null.
            jsonObject.put("id",id);
            jsonObject.put("catagory",catagory);
            jsonObject.put("name",name);
            jsonObject.put("description",description);
            // Boolean flags become an object with the raw value and a display label; isReleased
            // true becomes {"value":true,"description":"是"}.
            jsonObject.put("isReleased", RESTUtil.newObject().put("value", isReleased).put("description", isReleased ? "是" : "否"));
            jsonObject.put("busEntity",busEntity);
            jsonObject.put("deleted",deleted);
            jsonObject.put("isValid", RESTUtil.newObject().put("value", isValid).put("description", isValid ? "有效" : "无效"));
            jsonObject.put("chuangJR",chuangJR);
            jsonObject.put("chuangJShJ",chuangJShJ);
            jsonObject.put("xiuGR",xiuGR);
            jsonObject.put("xiuGShJ",xiuGShJ);
        }
        catch (JSONException e) {
            LoggerBox.EXCEPTION_LOGGER.record("业务定义转JSON发生异常。", e);
        }
        return jsonObject.toString();
    }
    
}
