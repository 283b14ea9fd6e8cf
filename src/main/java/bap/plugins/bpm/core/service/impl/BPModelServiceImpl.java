/*
 * Keeps Activiti process models in the repository: it creates, reads, updates, deletes, deploys
 * and exports them, and converts their stored editor source between JSON, BPMN models, BPMN XML
 * bytes, streams and strings. A model has three stored pieces: the repository row, the editor
 * source (written here as the JSON editor document) and the editor source extra (written here as
 * PNG bytes). Create and update paths save the model row first and then attach its sources by the
 * id it was given. Model keys and the source's process_id both come from generateModelKeyByName.
 * Virtual models are not stored in the repository; they are JSON objects read from the HTTP
 * session under the model id.
 */
package bap.plugins.bpm.core.service.impl;

import bap.core.config.util.web.CurrentInfo;
import bap.core.logger.LoggerBox;
import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.core.service.handler.BPMModelHandlerService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.util.workflow.BpmUtil;
import bap.plugins.bpm.util.workflow.PortUtil;
import bap.util.pinyin4j.Hanzi2Pinyin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ModelEntity;
import org.activiti.engine.impl.util.json.JSONObject;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ModelQuery;
import org.activiti.engine.repository.NativeModelQuery;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BPModelServiceImpl extends BaseService implements BPModelService {

	/**
	 * Activiti repository API used for queries, model rows, editor sources and deletion.
	 */
	@Autowired
	private RepositoryService repositoryService;
	
	/**
	 * Implementation type of the repository service, used only so getModelEntityByModelId can cast
	 * the model it returns to ModelEntity.
	 */
	@Autowired
	private RepositoryServiceImpl repositoryServiceImpl;
	
    /**
     * Builds the deployment in deployById from the converted BPMN model and the stored image.
     */
    @Autowired
    private BPDefinitionService bpDefinitionService;
    
    /**
     * Rewrites an editor source string before it is stored by addModelEditorSourceAutoConf.
     */
    @Autowired
    private BPMModelHandlerService bpmModelHandlerService;  
	
	
	/* Model */
	
	@Override
	@Transactional
	public ModelQuery getModelQuery(){
		// Each call returns a new query, so filters set by one caller do not leak into another.
		ModelQuery modelQuery = repositoryService.createModelQuery();
		return modelQuery;
	}
	
    @Override
	@Transactional
    public NativeModelQuery getNativeModelQuery(){
		NativeModelQuery nativeModelQuery = repositoryService.createNativeModelQuery();
		return nativeModelQuery;
	}

    /**
     * Runs the given SQL as the native model query; count, list and paged list below all use it.
     */
    private NativeModelQuery getNativeModelQuerySql(String sql){
		NativeModelQuery nativeModelQuery = getNativeModelQuery().sql(sql);
		return nativeModelQuery;
	}
    @Override
	@Transactional
	public Long getNativeModelQuerySize(String sql){
		Long count = getNativeModelQuerySql(sql).count();
		return count;
	}
    @Override
	@Transactional
	public List<Model> getNativeModelQuery(String sql){
		List<Model> models = getNativeModelQuerySql(sql).list();
		return models;
	}
    @Override
	@Transactional
    public List<Model> getNativeModelQuery(String sql,Integer page) {
    	// Pages are 1-based with a fixed size of 20: page 1 reads rows 0 to 19, and page 3 starts
    	// at offset (3-1)*20 = 40.
    	List<Model> models = getNativeModelQuerySql(sql).listPage((page-1) * 20, 20);
		return models;
	}
    /**
     * Counts models whose name exactly matches; isExistModelByModelName turns this into a boolean.
     */
    @Override
	@Transactional
    public Long getModelNumsByModelName(String modelName){
		long count = getModelQuery().modelName(modelName).count();
		return count;
    }
    @Override
	@Transactional
    public Long getModelNumsByModelIDName(String id, String modelName){
		// Counts models that share the name but have a different ID_, so a model being renamed to
		// its own current name does not count as a clash.
		long count = baseDao.getCountBySql("select count(*)  from ACT_RE_MODEL  WHERE ID_!=?  AND NAME_=?", new Object[]{id,modelName});
		return count;
    }
    @Override
	@Transactional
    public String generateModelKeyByName(String modelName) {
    	String keyPinyin = Hanzi2Pinyin.getAttributeName(modelName);
    	// Only keys of models with a different name are counted, so a model being saved again
    	// under its own name does not raise its own number.
    	String sqlString = "SELECT KEY_ FROM ACT_RE_MODEL WHERE NAME_ != #{modelName} AND KEY_ like #{keyPattern}";
    	long count = ((NativeModelQuery)getNativeModelQuery().sql(sqlString)
    			.parameter("modelName", modelName)
    			.parameter("keyPattern", "BPM_"+keyPinyin+"_"+"%")).list().size();
		// The number is one past the count of matching keys. For example, if the pinyin form is
		// abc and two other-named models hold BPM_abc_1 and BPM_abc_2, the count is 2 and the new
		// key is BPM_abc_3.
		long sn = count + 1;
    	String processDefinitionKey = "BPM_"+keyPinyin+"_"+String.valueOf(sn);
		return processDefinitionKey;
    }
    
    
    @Override
	@Transactional
    public ModelEntity getModelEntityByModelId(String modelId){
		// The cast only holds because the repository returns its entity class for models.
		ModelEntity modelEntity = (ModelEntity) repositoryServiceImpl.getModel(modelId);
		return modelEntity;
	}
    @Override
	@Transactional
    public Model getModelByModelId(String modelId){
		Model model = repositoryService.getModel(modelId);
		return model;
	}
    @Override
	@Transactional
    public List<Model> getModelsByCategoryId(String categoryId){
		List<Model> modelList = getModelQuery().modelCategory(categoryId).latestVersion().orderByModelKey().asc().list();
		return modelList;
    }
    
    @Override
	@Transactional
    public ObjectNode objectMapperReadTree(String resourceString){
    	// Uses the shared mapper from BPSingleton; the overload below does the parsing.
    	ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
    	ObjectNode objectNode = objectMapperReadTree(objectMapper, resourceString);
    	return objectNode;
    }
    @Override
	@Transactional
    public ObjectNode objectMapperReadTree(ObjectMapper objectMapper,String resourceString){
    	ObjectNode objectNode = null;
    	try {
			// A parse failure, or JSON that is not an object, is logged and null is returned, so
			// callers must expect null.
			objectNode = (ObjectNode) objectMapper.readTree(resourceString);
			objectMapper.readTree(resourceString);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型失败。", e);
		}
    	return objectNode;
    }
    
    @Override
	@Transactional
    public ObjectNode getMetaInfoByModelData(ObjectMapper objectMapper, Model modelData){
		ObjectNode metaInfo = null;
    	try {
    		metaInfo = objectMapperReadTree(objectMapper, modelData.getMetaInfo().toString());
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型元信息失败。", e);
		}
    	return metaInfo;
    }
    @Override
	@Transactional
    public ObjectNode getMetaInfoByModelData(Model modelData){
    	ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
    	ObjectNode metaInfo = getMetaInfoByModelData(objectMapper, modelData);
    	return metaInfo;
    }
    /**
     * Meta info for a new model always starts at revision 1, and a null description is stored as
     * an empty string.
     */
    private ObjectNode createMetaInfo(String name, String description) {
        ObjectNode metaInfo = BPSingleton.getObjectMapperInstance().createObjectNode();
        metaInfo.put("name", name);
        metaInfo.put("revision", 1);
        metaInfo.put("description", StringUtils.defaultString(description));
        return metaInfo;
    }
    private ObjectNode updateMetaInfo(Model modelData, String name, String description) {
		ObjectNode metaInfo = getMetaInfoByModelData(modelData);
    	metaInfo.put("name", name);
        JsonNode jsonNode = metaInfo.get("revision");
		// Revision goes up by one from the stored value, or starts at 1 if none is stored; a
		// stored revision of 3 becomes 4.
		metaInfo.put("revision", jsonNode == null ? 1 : jsonNode.asInt() + 1);
        metaInfo.put("description", StringUtils.defaultString(description));
        return metaInfo;
    }
    
    /**
     * Virtual model meta info also carries the modelId, and the description is put as given, so a
     * null description becomes a JSON null.
     */
    private ObjectNode createVirtualModelMetaInfoJSON(String modelId, String name, String description) {
        ObjectNode metaInfo = BPSingleton.getObjectMapperInstance().createObjectNode();
        metaInfo.put("modelId", modelId);
        metaInfo.put("name", name);
        metaInfo.put("revision", 1);
        metaInfo.put("description", description);
        return metaInfo;
    }
    
    @Override
	@Transactional
    public JSONObject getVirtualModelByModelId(String modelId){
		// Virtual models live only in the current HTTP session, stored as an attribute named by
		// the model id; null is returned if nothing is stored under that id.
		JSONObject bPMVirtualModel = (JSONObject)CurrentInfo.getSession().getAttribute(modelId);
		return bPMVirtualModel;
    }
    @Override
	@Transactional
    public String getVirtualModelNameByModelId(String modelId){
    	JSONObject bPMVirtualModel = getVirtualModelByModelId(modelId);
		// Reads from the session object returned above, so a virtual model must have been placed
		// in the session first.
		return bPMVirtualModel.getString("name");
    }
    @Override
	@Transactional    
    public String getVirtualModelCategoryByModelId(String modelId){
    	JSONObject bPMVirtualModel = getVirtualModelByModelId(modelId);
		// The category of a virtual model is kept under the key model_editorsource_category.
		return bPMVirtualModel.getString("model_editorsource_category");
    }
    @Override
	@Transactional
    public String getVirtualModelDescriptionByModelId(String modelId){
    	JSONObject bPMVirtualModel = getVirtualModelByModelId(modelId);
		return bPMVirtualModel.getString("description");
    }
    
    @Override
	@Transactional
    public String getNameByVirtualModel(JSONObject bPMVirtualModel){
    	return bPMVirtualModel.getString("name");
    }
    
    @Override
	@Transactional
    public String getDescriptionByVirtualModel(JSONObject bPMVirtualModel){
    	return bPMVirtualModel.getString("description");
    }
    
    @Override
	@Transactional
    public String getDescriptionByModelId(String modelId){
    	// The description comes from the model's meta info JSON, not from the editor source.
    	Model modelData = getModelByModelId(modelId);
    	String desc = null;
    	ObjectNode metaInfo = getMetaInfoByModelData(modelData);
    	desc = metaInfo.get("description").asText();
    	return desc;
    }
    
    /**
     * Reads the whole stream into a string and parses it; the editor source keeps its name under
     * properties.name and its description under properties.documentation.
     */
    private ObjectNode getPropertiesByModelEditorSource(InputStream modelEditorSourceInputStream){
		String modelEditorSourceString = null;
		try {
			modelEditorSourceString = BpmUtil.inputStream2String(modelEditorSourceInputStream);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型失败。", e);
		}
		ObjectNode modelEditorSourceObjectNode = objectMapperReadTree(modelEditorSourceString);
        // Returns null if the parsed document has no properties object.
        ObjectNode propertiesObjectNode = (ObjectNode) modelEditorSourceObjectNode.get("properties");
		return propertiesObjectNode;
    }
    @Override
	@Transactional
    public String getNameByModelEditorSourceInputStream(InputStream modelEditorSourceInputStream){
    	ObjectNode propertiesObjectNode = getPropertiesByModelEditorSource(modelEditorSourceInputStream);
        String name = propertiesObjectNode.get("name").asText();
		return name;
    }
    @Override
	@Transactional
    public String getDescriptionByModelEditorSourceInputStream(InputStream modelEditorSourceInputStream){
    	ObjectNode propertiesObjectNode = getPropertiesByModelEditorSource(modelEditorSourceInputStream);
        String documentation = propertiesObjectNode.get("documentation").asText();
		return documentation;
    }
    @Override
	@Transactional
    public Boolean isExistModelByModelName(String modelName){
		Long nums = getModelNumsByModelName(modelName);
		if(nums>0){
			return true;
		}
		return false;
    }
    @Override
	@Transactional
    public Boolean isExistModelByModelIDName(String id, String modelName){
		Long nums = getModelNumsByModelIDName(id, modelName);
		if(nums>0){
			return true;
		}
		return false;
    }

    
    /**
     * The editor source extra is where this class stores the model's PNG image.
     */
    @Override
	@Transactional
    public byte[] getModelImageResourceByteByModelId(String modelId){
    	byte[] modelEditorSourceExtraByte = repositoryService.getModelEditorSourceExtra(modelId);
		return modelEditorSourceExtraByte;
    }
    
    @Override
	@Transactional
    public InputStream getModelImageResourceInputStreamByModelId(String modelId){
    	byte[] modelEditorSourceExtraByte = getModelImageResourceByteByModelId(modelId);
    	// Wraps the stored image bytes in memory; nothing is copied to disk.
    	InputStream modelEditorSourceExtraInputStream = new ByteArrayInputStream(modelEditorSourceExtraByte);
		return modelEditorSourceExtraInputStream;
    }
    
    @Override
	@Transactional
    public String getModelImageResourceStringByModelId(String modelId){
    	byte[] modelEditorSourceExtraByte = getModelImageResourceByteByModelId(modelId);
    	String modelEditorSourceExtraString = null;
		try {
			// Decodes the stored image bytes as UTF-8 text; an encoding error is logged and gives
			// null.
			modelEditorSourceExtraString = new String(modelEditorSourceExtraByte,"utf-8");
		} catch (UnsupportedEncodingException e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型图片资源失败。", e);
		}
		return modelEditorSourceExtraString;
    }
    
    @Override
	@Transactional
    public byte[] getModelXMLResourceByteByModelId(String modelId){
    	// Returns the editor source bytes exactly as stored; in this class they are written as the
    	// JSON editor document, while the getModelEditorSource* methods below convert them to BPMN
    	// XML.
    	byte[] modelEditorSourceByte = repositoryService.getModelEditorSource(modelId);
		return modelEditorSourceByte;
    }
    
    @Override
	@Transactional
    public InputStream getModelXMLResourceInputStreamByModelId(String modelId){
    	byte[] modelEditorSourceByte = getModelXMLResourceByteByModelId(modelId);
    	InputStream modelEditorSourceInputStream = new ByteArrayInputStream(modelEditorSourceByte);
		return modelEditorSourceInputStream;
    }
    
    @Override
	@Transactional
    public String getModelXMLResourceStringByModelId(String modelId){
    	byte[] modelEditorSourceByte = getModelXMLResourceByteByModelId(modelId);
    	String modelEditorSourceString = null;
		try {
			modelEditorSourceString = new String(modelEditorSourceByte,"utf-8");
		} catch (UnsupportedEncodingException e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型XML资源失败。", e);
		}
		return modelEditorSourceString;
    }
    
    @Override
	@Transactional
    public ObjectNode getModelEditorSourceObjectNodeByModelId(String modelId){
    	ObjectNode modelEditorSourceObjectNode = null;
    	try {
			// Any failure, including a model with no stored source, is logged and gives null;
			// getModelJSONByModelId relies on this to fall back to a default source.
			String resourceString = new String(getModelXMLResourceByteByModelId(modelId),"utf-8");
			modelEditorSourceObjectNode = objectMapperReadTree(resourceString);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型XML资源失败。", e);
		}
    	return modelEditorSourceObjectNode;
    }
    
    @Override
	@Transactional
    public BpmnModel getModelEditorSourceBpmnModelByObjectNode(ObjectNode modelEditorSourceObjectNode){
    	// Converts the editor JSON into an Activiti BPMN model with the shared BpmnJsonConverter.
    	BpmnModel modelEditorSourceBpmnModel = BPSingleton.getBpmnJsonConverterInstance().convertToBpmnModel(modelEditorSourceObjectNode);
		return modelEditorSourceBpmnModel;
    }
    @Override
	@Transactional
    public BpmnModel getModelEditorSourceBpmnModelByModelId(String modelId){
    	// Builds the BPMN model straight from the stored JSON source.
    	ObjectNode modelEditorSourceObjectNode = getModelEditorSourceObjectNodeByModelId(modelId);
    	BpmnModel modelEditorSourceBpmnModel = BPSingleton.getBpmnJsonConverterInstance().convertToBpmnModel(modelEditorSourceObjectNode);
		return modelEditorSourceBpmnModel;
    }
    
    @Override
	@Transactional
    public byte[] getModelEditorSourceBytesByBpmnModel(BpmnModel modelEditorSourceBpmnModel){
    	byte[] modelEditorSourceBytes = BPSingleton.getBpmnXMLConverterInstance().convertToXML(modelEditorSourceBpmnModel);
		return modelEditorSourceBytes;
    }
    @Override
	@Transactional
    public byte[] getModelEditorSourceBytesByModelId(String modelId){
    	// Runs the full chain: stored JSON, then BPMN model, then BPMN XML bytes.
    	BpmnModel modelEditorSourceBpmnModel = getModelEditorSourceBpmnModelByModelId(modelId);
    	byte[] modelEditorSourceBytes = BPSingleton.getBpmnXMLConverterInstance().convertToXML(modelEditorSourceBpmnModel);
		return modelEditorSourceBytes;
    }
    
    @Override
	@Transactional
    public InputStream getModelEditorSourceInputStreamByBytes(byte[] modelEditorSourceBytes){
    	// Each call makes a new stream over the same array, so reading it does not move any other
    	// stream.
    	InputStream modelEditorSourceInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
		return modelEditorSourceInputStream;
    }
    @Override
	@Transactional
    public InputStream getModelEditorSourceInputStreamByModelId(String modelId){
    	byte[] modelEditorSourceBytes = getModelEditorSourceBytesByModelId(modelId);
    	InputStream modelEditorSourceInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
		return modelEditorSourceInputStream;
    }
    
    @Override
	@Transactional
    public ByteArrayInputStream getModelEditorSourceByteArrayInputStreamByBytes(byte[] modelEditorSourceBytes){
    	ByteArrayInputStream modelEditorSourceByteArrayInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
		return modelEditorSourceByteArrayInputStream;
    }
    @Override
	@Transactional
    public ByteArrayInputStream getModelEditorSourceByteArrayInputStreamByModelId(String modelId){
    	byte[] modelEditorSourceBytes = getModelEditorSourceBytesByModelId(modelId);
    	ByteArrayInputStream modelEditorSourceByteArrayInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
		return modelEditorSourceByteArrayInputStream;
    }
    
    /**
     * Decodes bytes that the caller has already produced as UTF-8; an encoding error is logged and
     * gives null.
     */
    @Override
	@Transactional
    public String getModelEditorSourceStringByBytes(byte[] modelEditorSourceBytes){
    	String modelEditorSourceString = null;
		try {
			modelEditorSourceString = new String(modelEditorSourceBytes,"utf-8");
		} catch (UnsupportedEncodingException e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型XML资源失败。", e);
		}
		return modelEditorSourceString;
    }
    @Override
	@Transactional
    public String getModelEditorSourceStringByModelId(String modelId){
    	// Returns the BPMN XML text of the converted model, not the stored JSON.
    	byte[] modelEditorSourceBytes = getModelEditorSourceBytesByModelId(modelId);
    	String modelEditorSourceString = null;
		try {
			modelEditorSourceString = new String(modelEditorSourceBytes,"utf-8");
		} catch (UnsupportedEncodingException e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型XML资源失败。", e);
		}
		return modelEditorSourceString;
    }
    
    
    @Override
	@Transactional
    public Map<String, Object> getModelEditorSourceByModelId(String modelId){
    	Map<String, Object> modelEditorSourceMap = new HashMap<String, Object>();
    	ObjectNode modelEditorSourceObjectNode = getModelEditorSourceObjectNodeByModelId(modelId);
    	BpmnModel modelEditorSourceBpmnModel = BPSingleton.getBpmnJsonConverterInstance().convertToBpmnModel(modelEditorSourceObjectNode);
    	byte[] modelEditorSourceBytes = BPSingleton.getBpmnXMLConverterInstance().convertToXML(modelEditorSourceBpmnModel);
    	InputStream modelEditorSourceInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
    	// Two separate streams over the same bytes, so a caller reading the InputStream entry does
    	// not use up the ByteArrayInputStream entry.
    	ByteArrayInputStream modelEditorSourceByteArrayInputStream = new ByteArrayInputStream(modelEditorSourceBytes);
    	String modelEditorSourceString = null;
		try {
			modelEditorSourceString = new String(modelEditorSourceBytes,"utf-8");
		} catch (UnsupportedEncodingException e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型XML资源失败。", e);
		}
    	modelEditorSourceMap.put("model_editorsource_objectnode", modelEditorSourceObjectNode);
    	modelEditorSourceMap.put("model_editorsource_bpmnmodel", modelEditorSourceBpmnModel);
    	modelEditorSourceMap.put("model_editorsource_bytes", modelEditorSourceBytes);
    	modelEditorSourceMap.put("model_editorsource_inputstream", modelEditorSourceInputStream);
    	modelEditorSourceMap.put("model_editorsource_bytearrayinputstream", modelEditorSourceByteArrayInputStream);
    	modelEditorSourceMap.put("model_editorsource_string", modelEditorSourceString);
    	return modelEditorSourceMap;
    }
    
    /**
     * A fresh properties object gets the same fields as an update, so the two cannot drift apart.
     */
    private ObjectNode createPropertiesObjectNode(String name, String description, String userID){
    	ObjectNode propertiesObjectNode = BPSingleton.getObjectMapperInstance().createObjectNode();
    	propertiesObjectNode = updatePropertiesObjectNode(propertiesObjectNode, name, description, userID);
    	return propertiesObjectNode;
    }
    private ObjectNode updatePropertiesObjectNode(ObjectNode propertiesObjectNode,String name, String description, String userID){
    	propertiesObjectNode.put("name", name);
    	// process_id is regenerated from the name on every write, the same way as the model key.
    	propertiesObjectNode.put("process_id", generateModelKeyByName(name));
    	propertiesObjectNode.put("process_author", userID);
    	propertiesObjectNode.put("documentation", description);
    	return propertiesObjectNode;
    }
    /**
     * Makes a new properties object when there is none, or when the stored node is a JSON null;
     * otherwise it overwrites the fields in place.
     */
    private ObjectNode createPropertiesObjectNode(ObjectNode propertiesObjectNode,String name, String description, String userID){
    	if(propertiesObjectNode == null || propertiesObjectNode.isNull()){
    		propertiesObjectNode = createPropertiesObjectNode(name, description, userID);
    	}else{
    		propertiesObjectNode = updatePropertiesObjectNode(propertiesObjectNode, name, description, userID);
    	}
    	return propertiesObjectNode;
    }
    
    /**
     * Minimal editor document for a model with no source: a canvas root, the BPMN 2.0 stencil set
     * namespace and a properties object.
     */
    private ObjectNode getDefaultModelEditorSource(String name, String description, String userID){
    	ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
    	ObjectNode modelEditorSourceObjectNode = objectMapper.createObjectNode();
		// The root shape id and resourceId are both set to canvas.
		modelEditorSourceObjectNode.put("id", "canvas");
        modelEditorSourceObjectNode.put("resourceId", "canvas");
        ObjectNode stencilSetNode = objectMapper.createObjectNode();
        stencilSetNode.put("namespace", "http://b3mn.org/stencilset/bpmn2.0#");
        modelEditorSourceObjectNode.put("stencilset", stencilSetNode); 
        
        ObjectNode propertiesObjectNode = createPropertiesObjectNode(name, description, userID);
        modelEditorSourceObjectNode.put("properties", propertiesObjectNode);
		return modelEditorSourceObjectNode;
    }
    
	/**
	 * Transcodes SVG read from the stream into PNG bytes with Batik; any failure is logged and
	 * gives null.
	 */
	private byte[] getModelEditorSourceExtra(InputStream modelEditorSourceExtra){
		byte[] result = null;
		try {
			TranscoderInput input= new TranscoderInput(modelEditorSourceExtra);
			PNGTranscoder transcoder = new PNGTranscoder();  
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			TranscoderOutput output = new TranscoderOutput(outStream);
			transcoder.transcode(input, output);  
			result = outStream.toByteArray();  
			outStream.close();  
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型图片资源失败。", e);
		}
		return result;
	}
	
	/**
	 * Encodes the SVG text as UTF-8 and passes it to the stream overload; a null or unusable
	 * string gives null.
	 */
	private byte[] getModelEditorSourceExtra(String modelEditorSourceExtra){
		byte[] result = null;
		try {
			InputStream svgStream = new ByteArrayInputStream(modelEditorSourceExtra.getBytes("utf-8"));
			result = getModelEditorSourceExtra(svgStream);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("读取流程模型图片资源失败。", e);
		}
		return result;
	}
	
	@Override
	@Transactional
    public void addModelEditorSource(String modelId, ObjectNode modelEditorSource){
		try {
			// Stores the JSON text as UTF-8 bytes; failures are logged and not rethrown.
			addModelEditorSource(modelId, modelEditorSource.toString().getBytes("utf-8"));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("添加流程模型XML资源失败。", e);
		}
    }
	@Override
	@Transactional
    public void addModelEditorSource(String modelId, byte[] modelEditorSource){
		// Every addModelEditorSource overload ends here; the repository replaces the model's
		// editor source with these bytes.
		repositoryService.addModelEditorSource(modelId, modelEditorSource);
    }
	@Override
	@Transactional
    public void addModelEditorSource(String modelId, String modelEditorSource){
		try {
			addModelEditorSource(modelId, modelEditorSource.getBytes("utf-8"));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("添加流程模型XML资源失败。", e);
		}
    }
	
	@Override
	@Transactional
    public void addModelEditorSourceAutoConf(String modelId, String modelEditorSource){
		try {
			// The handler's output, not the input string, is what gets stored.
			String modelEditorSourceAutoConf = bpmModelHandlerService.modelEditorSourceAutoConf(modelEditorSource);
			addModelEditorSource(modelId, modelEditorSourceAutoConf.getBytes("utf-8"));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("添加流程模型XML资源失败。", e);
		}
    }

	@Override
	@Transactional
	public void addModelEditorSource(String modelId, InputStream modelEditorSource){
		// Reads the whole stream into bytes before storing them.
		byte[] modelEditorSourceByte = BpmUtil.readByte(modelEditorSource);
		addModelEditorSource(modelId, modelEditorSourceByte);
	}
	
	@Override
	@Transactional
    public void addModelEditorSourceExtra(String modelId, byte[] modelEditorSourceExtra){
		repositoryService.addModelEditorSourceExtra(modelId, modelEditorSourceExtra);
    }

	@Override
	@Transactional
	public void addModelEditorSourceExtra(String modelId, InputStream modelEditorSourceExtra){
		byte[] modelEditorSourceExtraByte = BpmUtil.readByte(modelEditorSourceExtra);
		addModelEditorSourceExtra(modelId, modelEditorSourceExtraByte);
	}
	
	@Override
	@Transactional
	public void addModelEditorSourceExtra(String modelId, String modelEditorSourceExtra){
		// Treats the string as SVG and stores the PNG made from it, so a failed transcode passes
		// null on to the repository.
		byte[] modelEditorSourceExtraByte = getModelEditorSourceExtra(modelEditorSourceExtra);
		addModelEditorSourceExtra(modelId, modelEditorSourceExtraByte);
	}
	
	@Override
	@Transactional
	public Model addModel(String name, String categoryId, String description){
        // The model is new, so saveModel inserts it and assigns the id that later calls attach
        // sources to.
        Model modelData = repositoryService.newModel();
        modelData.setName(name);
        modelData.setCategory(categoryId);
        // Key is derived from the name by generateModelKeyByName; defaultString turns a null key
        // into an empty string.
        modelData.setKey(StringUtils.defaultString(generateModelKeyByName(name)));
        ObjectNode metaInfo = createMetaInfo(name, description);
        modelData.setMetaInfo(metaInfo.toString());
        repositoryService.saveModel(modelData);
        return modelData;
	}
	
	@Override
	@Transactional
	public Model addModel(ProcessDefinition processDefinition, String category){
		Model modelData = repositoryService.newModel();
		modelData.setName(processDefinition.getName());
		modelData.setKey(processDefinition.getKey());
		modelData.setDeploymentId(processDefinition.getDeploymentId());
		modelData.setCategory(category);
		ObjectNode metaInfo = createMetaInfo(processDefinition.getName(), processDefinition.getDescription());
		modelData.setMetaInfo(metaInfo.toString());
		repositoryService.saveModel(modelData);
		return modelData;
	}
	
	@Override
	@Transactional
	public String addModelAndDefaultModelSource(String name, String categoryId, String description, String userID){
        // Order matters: the model row must be saved first so that its id exists when the editor
        // source and image are attached.
        Model modelData = addModel(name, categoryId, description);
        ObjectNode modelEditorSourceObjectNode = getDefaultModelEditorSource(name, description, userID);
        addModelEditorSource(modelData.getId(), modelEditorSourceObjectNode);
        // The default image is the SVG text from BPSingleton, transcoded to PNG on the way in.
        addModelEditorSourceExtra(modelData.getId(), BPSingleton.getDefaultModelEditorSourceExtraStringInstance());
        return modelData.getId();
	}
	
	@Override
	@Transactional
	public Model updateModel(String id, String name, String description){
		Model modelData = getModelByModelId(id);
        modelData.setName(name);
        // The key is regenerated from the new name, so renaming a model can change its key.
        modelData.setKey(StringUtils.defaultString(generateModelKeyByName(name)));
        // Each update raises the model version by one, separately from the meta info revision.
        modelData.setVersion(modelData.getVersion()+1);
        ObjectNode metaInfo = updateMetaInfo(modelData, name, description);
        modelData.setMetaInfo(metaInfo.toString());
        repositoryService.saveModel(modelData);
        return modelData;
	}
	
	@Override
	@Transactional
	public Model updateModel(String id, String name, String category, String description){
		Model modelData = getModelByModelId(id);
        modelData.setName(name);
        modelData.setCategory(category);
        modelData.setKey(StringUtils.defaultString(generateModelKeyByName(name)));
        modelData.setVersion(modelData.getVersion()+1);
        ObjectNode metaInfo = updateMetaInfo(modelData, name, description);
        modelData.setMetaInfo(metaInfo.toString());
        repositoryService.saveModel(modelData);
        // Also sets the category on every process definition row whose NAME_ equals the new model
        // name.
        this.baseDao.execNoResultSql("update act_re_procdef set CATEGORY_ = ? where NAME_=?", new Object[]{category, name});
        return modelData;
	}
	
	@Override
	@Transactional
    public void updateModelSource(String id, String name, String description, String userID){
		//更新模型资源文件
		ObjectNode modelEditorSource = this.getModelEditorSourceObjectNodeByModelId(id);
        // Reads the stored editor source; its properties are rewritten with the new name,
        // process_id, author and documentation and the whole document is stored again.
        ObjectNode propertiesObjectNode = (ObjectNode) modelEditorSource.get("properties");
        propertiesObjectNode = createPropertiesObjectNode(propertiesObjectNode, name, description, userID);
        modelEditorSource.put("properties", propertiesObjectNode);
        this.addModelEditorSource(id, modelEditorSource);
	}
	
	@Override
	@Transactional
	public void updateModelAndModelSource(String id, String name, String category, String description, String userID){
		//更新模型
		this.updateModel(id, name, category, description);
		// Runs after updateModel has saved the new name, so the process_id computed here sees the
		// updated model row.
		this.updateModelSource(id, name, description, userID);
	}
	
	@Override
	@Transactional
	public ObjectNode getModelJSONByModelId(String modelId, String userID) {
		ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
        ObjectNode modelNode = null;
        Model modelData = getModelByModelId(modelId);
        if (modelData != null) {
            if (StringUtils.isNotEmpty(modelData.getMetaInfo())) {
                modelNode = getMetaInfoByModelData(objectMapper, modelData);
            } else {
                modelNode = objectMapper.createObjectNode();
                modelNode.put("name", modelData.getName());
            }
            modelNode.put("modelId", modelData.getId());
            ObjectNode modelEditorSource = getModelEditorSourceObjectNodeByModelId(modelId);
            // A model with no readable source gets the default document built from its name and
            // stored description; this default is only returned and is not saved.
            if (modelEditorSource == null) {
                modelEditorSource = getDefaultModelEditorSource(modelData.getName(), getDescriptionByModelId(modelId), userID);
            }
            ObjectNode propertiesObjectNode = (ObjectNode) modelEditorSource.get("properties");
            // A source without a properties object gets one built from the model's name and
            // description.
            if(propertiesObjectNode==null){
            	propertiesObjectNode = createPropertiesObjectNode(modelData.getName(), getDescriptionByModelId(modelId), userID);
            }
            modelEditorSource.put("properties", propertiesObjectNode);
            modelNode.put("model", modelEditorSource);
        }
        return modelNode;
    }
	
	@Override
	@Transactional
	public ObjectNode getVirtualModelJSONByModelId(String modelId, String userID){
		ObjectMapper objectMapper = BPSingleton.getObjectMapperInstance();
        ObjectNode modelNode = objectMapper.createObjectNode();
        String modelname = getVirtualModelNameByModelId(modelId);
        String modeldescription = getVirtualModelDescriptionByModelId(modelId);
    	ObjectNode metaInfo = createVirtualModelMetaInfoJSON(modelId, modelname, modeldescription);
    	// Copies modelId, name, revision and description to the top level of the result.
    	modelNode.putAll(metaInfo);
    	ObjectNode modelEditorSourceObjectNode = getDefaultModelEditorSource(modelname, modeldescription, userID);
        modelNode.put("model", modelEditorSourceObjectNode);
		return modelNode;
	};
	

	@Override
	@Transactional
	public void deleteModelById(String... modelIds) {
		// Deletes the models one at a time in the order given; an empty argument list deletes
		// nothing.
		for (String modelId : modelIds) {
			repositoryService.deleteModel(modelId);
		}
	}
	
	@Override
	@Transactional
	public Deployment deployById(String modelId,String categoryId) {
		Model modelData = getModelByModelId(modelId);
        // The model key names the deployed resources, so key BPM_abc_1 gives BPM_abc_1.bpmn20.xml
        // and BPM_abc_1.png.
        String modelName = modelData.getKey();
        String processName = modelName+".bpmn20.xml";
        String processDiagramName = modelName+".png";
        // The BPMN model is converted from the stored JSON, and the image is read as the stored
        // PNG bytes.
        BpmnModel modelEditorSourceBpmnModel = getModelEditorSourceBpmnModelByModelId(modelId);
        byte[] modelEditorSourceBytes = getModelEditorSourceBytesByBpmnModel(modelEditorSourceBpmnModel);
        InputStream modelEditorSourceExtra = getModelImageResourceInputStreamByModelId(modelId);
        Deployment deployment = bpDefinitionService.createDeploymentBpmnModel(modelName, categoryId, processName, modelEditorSourceBpmnModel, processDiagramName, modelEditorSourceExtra);
		return deployment;
	}
	
	@Override
	@Transactional
	public void exportById(String modelId, HttpServletResponse response) {
		// The export folder and file names come from the name of the BPMN model's main process.
		BpmnModel modelEditorSourceBpmnModel = getModelEditorSourceBpmnModelByModelId(modelId);
		String modelName = modelEditorSourceBpmnModel.getMainProcess().getName();
		// Works under the web application's real path, with backslashes turned into forward
		// slashes so the joined paths use one separator.
		String projectPath = CurrentInfo.getSession().getServletContext().getRealPath("/");
		projectPath = projectPath.replace("\\", "/");
		String modelPath = projectPath + "base/bpm/model_temp";
		File modelFile = new File(modelPath + "/" + modelName);
		// Export stops with a logged error unless the folder, the XML file and the zip all resolve
		// inside model_temp; a name such as ../x, or an empty name, fails this check.
		if (!isInsideFolder(modelPath, modelFile)
				|| !isInsideFolder(modelPath, new File(modelPath + "/"+ modelName + "/" + modelName + ".xml"))
				|| !isInsideFolder(modelPath, new File(modelPath + "/" + modelName + ".zip"))) {
			LoggerBox.EXCEPTION_LOGGER.record("导出流程模型XML资源失败。", new IOException(modelName));
			return;
		}
		if (!modelFile.exists()) {
			modelFile.mkdirs(); 
		}
		// The XML file receives the raw stored editor source, not the converted BPMN XML.
		InputStream editorInputStream = getModelXMLResourceInputStreamByModelId(modelId);
		try {
			OutputStream os = null;  
			try {
				os = new FileOutputStream(modelPath + "/"+ modelName + "/" + modelName + ".xml");
				byte[] buf = new byte[1024];  
				int len = 0;
				while ((len = editorInputStream.read(buf)) != -1) {
					os.write(buf, 0, len);  
				}
			} catch (Exception e) {
			} finally {
				if (os != null) {
					os.close();
				}
			}
			editorInputStream.close(); 
			
			InputStream imageInputStream = null;  
			try {  
				try {
					// A failure to read the image is logged, leaves the stream null and lets the
					// export go on.
					imageInputStream = getModelImageResourceInputStreamByModelId(modelId);
				} catch (Exception e) {
					LoggerBox.EXCEPTION_LOGGER.record("导出流程模型XML资源失败。", e);
				}
			} catch (Throwable e) {  
				throw e; 
			} 
			OutputStream imageOs = null;  
			try {
				imageOs = new FileOutputStream(modelPath + "/"+ modelName + "/" + modelName + ".png");
				byte[] imageBuf = new byte[1024];
				int imageLen = 0;
				// With no image stream, an empty PNG file is still created.
				if(imageInputStream!=null){
					while ((imageLen = imageInputStream.read(imageBuf)) != -1) {
						imageOs.write(imageBuf, 0, imageLen);  
					}
				}
			} catch (Exception e) {
			} finally {
				if (imageOs != null) {
					imageOs.close();
				}
				if (imageInputStream != null) {
					imageInputStream.close();
				}
			}
			// Builds the zip named after the model from the model_temp folder by way of PortUtil.
			PortUtil zip = new PortUtil(modelPath + "/" + modelName + ".zip");
	    	zip.compress(modelPath);
	    	InputStream zipInputStream = null;
			try {
				zipInputStream = new FileInputStream(modelPath + "/" + modelName + ".zip");
			} catch (Exception e) {
			}
			String fileName = modelName+".zip";
			response.setContentType("application/x-msdownload");
			response.setHeader("Content-Disposition",
					"attachment; filename=" + new String(fileName.getBytes("gb2312"), "iso8859-1") + "");
	    	if (zipInputStream != null) {
				try {
					// Sizes the buffer from available() and sends the zip with a single read.
					int filelen = zipInputStream.available();
					byte[] fileBytes = new byte[filelen];
					zipInputStream.read(fileBytes);
					response.getOutputStream().write(fileBytes);
				} catch (IOException e) {
				} finally {
					zipInputStream.close();
				}
			}
	    	// Closes the response stream before the temporary files are removed.
	    	response.getOutputStream().close();
	    	// Removes the per-model folder and the zip once the response is sent.
	    	PortUtil.deleteFile(new File(modelPath+"/"+modelName));
	    	PortUtil.deleteFile(new File(modelPath+"/"+modelName+".zip"));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("导出流程模型XML资源失败。", e);
		}
	}

	/**
	 * Accepts a file only if its canonical path starts with the folder's canonical path plus a
	 * separator. Adding the separator stops a sibling such as model_temp2 from matching, and an
	 * IOException counts as outside.
	 */
	private boolean isInsideFolder(String folderPath, File file) {
		try {
			String basePath = new File(folderPath).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
