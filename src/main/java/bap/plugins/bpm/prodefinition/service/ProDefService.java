/*
 * Resolves a process model id to the process definition recorded for it, then returns that
 * definition as JSON or returns the definition's deployed resource text. The id passed in is
 * always a ProModel id, and only the first entry of the model's definition list is used.
 * getProPicture2JSON maps that entry's engine definition id to an Activiti ProcessDefinition, then
 * reads the resource stored in its deployment through RepositoryService.
 */
package bap.plugins.bpm.prodefinition.service;

import bap.core.service.BaseService;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.BPModelService;
import bap.plugins.bpm.prodefinition.domain.ProDefinition;
import bap.plugins.bpm.prodefinition.domain.ProModel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProDefService extends BaseService {
	private String initialWhereStr = " deleted = 0 ";
	private String initialOrderStr = "";

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private BPModelService bpModelService;

	@Autowired
	private BPDefinitionService bpDefinitionService;

	@Transactional(readOnly = true)
	public ProDefinition get(String id) {
		// An empty definition list, such as for a model that has never been deployed, makes get(0)
		// throw IndexOutOfBoundsException.
		ProModel proModel = (ProModel) super.baseDao.get(ProModel.class, id);
		return proModel.getProDefinitionList().get(0);
	}

	@Transactional(readOnly = true)
	public String get2JSON(String id) {
		String jsonString = this.get(id).toJSONString();
		return jsonString;
	}

	@Transactional(readOnly = true)
	public String getProPicture2JSON(String id) throws IOException {
		ProModel proModel = (ProModel) super.baseDao.get(ProModel.class, id);
		ProDefinition proDefinition = proModel.getProDefinitionList().get(0);
		ProcessDefinition proDef = this.bpDefinitionService.getProDefByProDefId(proDefinition.getActProDefID());
		// 读取流程定义资源内容
		InputStream inputStream = this.repositoryService.getResourceAsStream(proDef.getDeploymentId(), proDef.getResourceName());
		// The resource is decoded as UTF-8 and rebuilt line by line with '\n', so "\r\n" endings
		// become "\n" and a trailing newline is always added.
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		while ((line = in.readLine()) != null) {
			buffer.append(line + '\n');
		}
		JSONObject jsonObject = new JSONObject();
		// "proPicture" holds the whole resource text and "proDefID" holds the engine's process
		// definition id.
		jsonObject.put("proPicture", buffer.toString());
		jsonObject.put("proDefID", proDef.getId());
		return jsonObject.toString();
	}
}
