/*
 * Declares the Activiti model repository operations behind the process designer. They cover
 * querying models, counting and checking names so that unique keys can be built, reading metadata,
 * and reading and writing a model's stored editor source. The editor-source methods form
 * conversion chains visible in their parameter types: an id gives an ObjectNode, that converts to
 * a BpmnModel, which converts to bytes, and the bytes wrap into streams or a string. Each
 * ...ByModelId variant runs the same chain starting from an id. Models can also be created from
 * scratch or from a ProcessDefinition, updated, deleted, deployed or exported.
 */
package bap.plugins.bpm.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.persistence.entity.ModelEntity;
import org.activiti.engine.impl.util.json.JSONObject;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ModelQuery;
import org.activiti.engine.repository.NativeModelQuery;
import org.activiti.engine.repository.ProcessDefinition;

/**
 * Activiti模块：模型Model Service接口
 */
public interface BPModelService {

    /**
     * Fluent model query, with a native SQL set that follows the same count, unpaged and offset
     * pattern as the definition service.
     */
    ModelQuery getModelQuery();

    NativeModelQuery getNativeModelQuery();

    Long getNativeModelQuerySize(String sql);

    List<Model> getNativeModelQuery(String sql);

    List<Model> getNativeModelQuery(String sql, Integer firstResult);


    /**
     * 根据模型的名称获取数量
     * @param modelName
     * @return
     */
    Long getModelNumsByModelName(String modelName);

    /**
     * 根据模型的名称获取其他模型的数量
     * @param modelId
     * @param modelName
     * @return
     */
    Long getModelNumsByModelIDName(String modelId, String modelName);

    /**
     * 根据模型的名称生成对应的key：
     * 1. 先按照名称查找对应的模型数量
     * 2. 根据模型的数量加1，拼接起来组成modelKey
     * @param modelName
     * @return modelKey
     */
    public String generateModelKeyByName(String modelName);

    /**
     * 通过模型ID获取模型实体类
     * @param modelId
     * @return
     */
    ModelEntity getModelEntityByModelId(String modelId);

    /**
     * Public Model interface, in contrast to the ModelEntity persistence class returned just
     * above.
     */
    Model getModelByModelId(String modelId);

    List<Model> getModelsByCategoryId(String proDefCategoryId);

    /**
     * Parses metaInfo JSON text into a Jackson tree; the second overload lets the caller pass in
     * its own ObjectMapper.
     */
    ObjectNode objectMapperReadTree(String metaModel);

    ObjectNode objectMapperReadTree(ObjectMapper objectMapper, String metaModel);

    /**
     * The same parse taken straight from a Model's stored metadata, with or without a
     * caller-supplied ObjectMapper.
     */
    ObjectNode getMetaInfoByModelData(ObjectMapper objectMapper, Model model);
    ObjectNode getMetaInfoByModelData(Model model);

    /**
     * Returns the org.activiti JSONObject type, not a Jackson node, so its result goes to
     * getNameByVirtualModel and getDescriptionByVirtualModel, not to the ObjectNode methods.
     */
    JSONObject getVirtualModelByModelId(String id);

    /**
     * 获取指定ID的模型名称
     * 这里在模型和资源文件上模型名称是不一样的，模型名称是返回虚拟模型中的模型名称
     * @return String name
     */
    String getVirtualModelNameByModelId(String modelId);

    /**
     * 获取指定ID的模型分类
     * 这里在模型和资源文件上模型分类是一样的
     * @return String category
     */
    String getVirtualModelCategoryByModelId(String modelId);

    /**
     * 获取指定ID的模型描述
     * 这里在模型和资源文件上模型描述是不一样的，模型的描述是返回虚拟模型中的模型描述
     * @return String description
     */
    String getVirtualModelDescriptionByModelId(String modelId);

    /**
     * 获取指定虚拟模型virtualModel的模型名称
     * 这里在模型和资源文件上模型名称是不一样的，模型名称是返回虚拟模型中的模型名称
     * @return String name
     */
    String getNameByVirtualModel(JSONObject virtualModel);
    /**
     * 获取指定虚拟模型virtualModel的模型描述
     * 这里在模型和资源文件上模型描述是不一样的，模型的描述是返回虚拟模型中的模型描述
     * @return String description
     */
    String getDescriptionByVirtualModel(JSONObject virtualModel);

    /**
     * 获取指定模型的描述
     * 这里在模型和资源文件上模型描述是不一样的，模型的描述是返回虚拟模型中的模型描述
     * @return String description
     */
    String getDescriptionByModelId(String modelId);



    /**
     * 获取输入流模型编辑器的模型名称
     * @return String name
     */
    String getNameByModelEditorSourceInputStream(InputStream modelEditorSourceInputStream);

    /**
     * 获取输入流模型编辑器的模型描述
     * @return String description
     */
    String getDescriptionByModelEditorSourceInputStream(InputStream modelEditorSourceInputStream);

    /**
     * Boolean wrapper; a true result means the name is already taken.
     */
    Boolean isExistModelByModelName(String modelName);

    /**
     * Takes the model's own id as well, matching getModelNumsByModelIDName, which counts other
     * models, so a model keeping its current name is not treated as a clash.
     */
    Boolean isExistModelByModelIDName(String modelId, String name);


    /*************** 通过根据modelId获取模型图片 **********************/
    byte[] getModelImageResourceByteByModelId(String id);
    /**
     * The same image as the byte form above, wrapped as a stream or turned into a string.
     */
    InputStream getModelImageResourceInputStreamByModelId(String id);
    String getModelImageResourceStringByModelId(String id);

    /*************** 通过模板ID获取模型XML *********************/
    byte[] getModelXMLResourceByteByModelId(String id);
    /**
     * XML as a stream or a string, built from the same data as the byte form above.
     */
    InputStream getModelXMLResourceInputStreamByModelId(String id);
    String getModelXMLResourceStringByModelId(String id);


    /*************** 通过modelId获取模板编辑器 *********************/
    ObjectNode getModelEditorSourceObjectNodeByModelId(String id);
    /**
     * Converts an editor ObjectNode into a BpmnModel; the next line runs the same step starting
     * from a model id.
     */
    BpmnModel getModelEditorSourceBpmnModelByObjectNode(ObjectNode objectNode);
    BpmnModel getModelEditorSourceBpmnModelByModelId(String id);

    /**
     * Converts a BpmnModel back to bytes; the following overloads wrap those bytes as a stream or
     * a string, or start from an id.
     */
    byte[] getModelEditorSourceBytesByBpmnModel(BpmnModel bpmnModel);
    byte[] getModelEditorSourceBytesByModelId(String id);
    InputStream getModelEditorSourceInputStreamByBytes(byte[] bytes);
    InputStream getModelEditorSourceInputStreamByModelId(String id);
    /**
     * Exposes the concrete ByteArrayInputStream, which supports mark and reset, so the caller can
     * read it more than once.
     */
    ByteArrayInputStream getModelEditorSourceByteArrayInputStreamByBytes(byte[] bytes);
    ByteArrayInputStream getModelEditorSourceByteArrayInputStreamByModelId(String id);
    String getModelEditorSourceStringByBytes(byte[] bytes);
    String getModelEditorSourceStringByModelId(String id);
    /**
     * Returns the editor source as a generic map instead of a Jackson tree or text.
     */
    Map<String, Object> getModelEditorSourceByModelId(String id);

    /*************** 在指定 modelId 下插入源模板 *********************/
    void addModelEditorSource(String modelId, ObjectNode editorNode);
    /**
     * addModelEditorSource accepts the same source as a node, bytes, JSON text or a stream.
     */
    void addModelEditorSource(String modelId, byte[] bytes);
    void addModelEditorSource(String modelId, String json);
    /**
     * Takes JSON text like the overload above, under a separate AutoConf name.
     */
    void addModelEditorSourceAutoConf(String modelId, String json);
    void addModelEditorSource(String modelId, InputStream inputStream);
    /**
     * The Extra variants write to Activiti's second editor source slot of a model, separate from
     * the main source written above.
     */
    void addModelEditorSourceExtra(String modelId, byte[] bytes);
    void addModelEditorSourceExtra(String modelId, InputStream inputStream);
    void addModelEditorSourceExtra(String modelId, String json);


    /**
     * Creates a model from a name, key and description and returns the stored Model.
     */
    Model addModel(String name, String modelKey, String description);
    /**
     * Builds a model from an existing ProcessDefinition, the reverse direction of deployById.
     */
    Model addModel(ProcessDefinition proDef, String proDefInputCategoryId);
    /**
     * Also creates the model's default editor source and returns a String rather than a Model
     * object.
     */
    String addModelAndDefaultModelSource(String name, String modelKey, String description, String proDefCategoryId);

    /**
     * Updates name and description only; the next overload also changes the key.
     */
    Model updateModel(String modelId, String modelName, String modelDescription);
    Model updateModel( String id, String name, String modelKey, String description );
    /**
     * updateModelSource returns nothing, and the last overload takes the editor source JSON in the
     * same call as the model fields.
     */
    void updateModelSource(String id, String name, String modelKey, String description);
    void updateModelAndModelSource(String id, String name, String modelKey, String description, String modelEditorSourceJson);

    /**
     * Both take a file path in addition to the model id and return Jackson trees.
     */
    ObjectNode getModelJSONByModelId(String modelId, String modelFilePath);

    /**
     * Virtual-model form of the previous line.
     */
    ObjectNode getVirtualModelJSONByModelId(String modelId, String modelFilePath);


    /**
     * Array of model ids, so several models can be removed in one call.
     */
    void deleteModelById(String[] modelIds);

    /**
     * 模型编辑后需要部署，再将模型缓存删除
     *
     * @param modelId          模型ID
     * @param customProcessDiv 带Div的自定义流程
     * @return 部署对象
     */
    Deployment deployById(String modelId, String customProcessDiv);

    /**
     * Writes straight to the HttpServletResponse instead of returning data, so the response must
     * not have been committed before the call.
     */
    void exportById(String modelId, HttpServletResponse response);

}
