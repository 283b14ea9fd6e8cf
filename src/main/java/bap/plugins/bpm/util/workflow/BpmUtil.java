/*
 * Static helpers for the process module. Search and sort text is normalised into the forms
 * CTProcesser expects before it builds SQL clauses. BPMN definition XML is loaded with dom4j
 * through Dom4jUtil to strip or restore the default BPMN namespace, read one attribute by XPath,
 * find the first task reached from the start event, or group nodes by type; the last two also walk
 * embedded subprocesses listed in SUB_CONTAINERS. Stream helpers read, write or export resources,
 * and packageSingleActivitiInfo assembles one node's geometry and description for a process trace
 * view.
 */
package bap.plugins.bpm.util.workflow;

import bap.core.ct.CTProcesser;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPIdentityService;
import bap.plugins.bpm.core.service.BPTaskService;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ProcessDefinitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * 流程通用工具类：查询条件改写、流程定义XML解析与转换、流数据读写、流程跟踪信息
 */
public class BpmUtil {

	/**BPMN 2.0 模型命名空间（Activiti 流程定义XML的默认命名空间）**/
	public static final String BPMN_MODEL_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/MODEL";

	/**Activiti 流程定义资源后缀**/
	private static final String BPMN20_XML_SUFFIX = ".bpmn20.xml";

	/**已改写的排序串前缀 order by**/
	private static final Pattern ORDER_BY_PREFIX = Pattern.compile("^(?i:order)\\s+(?i:by)\\s+(.*)$", Pattern.DOTALL);

	/**内含流程节点的容器节点（嵌入子流程）**/
	private static final Set<String> SUB_CONTAINERS = new HashSet<String>();

	static {
		// Element names treated as holders of their own flow nodes: getTaskActivitys queues them
		// for scanning, getFirstTaskNode searches inside them, and isFlowElement counts them as
		// nodes.
		SUB_CONTAINERS.add(NodeType.SUBPROCESS.getDescription());
		SUB_CONTAINERS.add("transaction");
		SUB_CONTAINERS.add("adHocSubProcess");
	}

	private BpmUtil() {
	}

	// ----------------------查询条件--------------------

	/**
	 * 改写非JSON数组形式的查询条件为原生SQL的where子句，与CTProcesser.rewriteWhereStr的结果形式一致：
	 * " where 初始条件 and (查询条件) "。
	 * 接受：空串（只有初始条件）、单个查询条件对象
	 * {"searchPro":..., "searchBy":..., "searchVal":..., "isCaseSensitive":..., "searchLink":...}、
	 * 空对象{}（只有初始条件）；JSON数组仍交给CTProcesser。
	 *
	 * @param searchCondition
	 *            查询条件
	 * @param initialWhere
	 *            初始条件（不含where）
	 * @return where子句
	 * @throws IllegalArgumentException
	 *             无法识别的查询条件
	 */
	public static String rewriteWhereStr(String searchCondition, String initialWhere) {
		// null and whitespace-only input are handled like an empty condition.
		String condition = searchCondition == null ? "" : searchCondition.trim();
		if (condition.isEmpty()) {
			return CTProcesser.rewriteWhereStr("", initialWhere);
		}
		// Array text is passed on unparsed; CTProcesser parses it itself.
		if (condition.startsWith("[")) {
			return CTProcesser.rewriteWhereStr(condition, initialWhere);
		}
		if (condition.startsWith("{")) {
			// Malformed object text fails here with org.json's JSONException, not with the
			// IllegalArgumentException below.
			JSONObject conditionObject = new JSONObject(condition);
			if (conditionObject.length() == 0) {
				return CTProcesser.rewriteWhereStr("", initialWhere);
			}
			// A single object is wrapped in a one-element array so CTProcesser gets the same shape
			// as array input, e.g. {"searchPro":"name"} becomes [{"searchPro":"name"}].
			return CTProcesser.rewriteWhereStr(new JSONArray().put(conditionObject).toString(), initialWhere);
		}
		// Anything not starting with [ or { after trimming, such as a bare SQL fragment, is
		// rejected.
		throw new IllegalArgumentException("bad search condition: " + searchCondition);
	}

	/**
	 * 改写排序条件为原生SQL的order by子句：" order by 排序条件 "，排序条件为空时用初始排序。
	 * 排序条件可以已带有order by前缀。
	 *
	 * @param orderCondition
	 *            排序条件，如 "ACT_HI_PROCINST.START_TIME_ desc"
	 * @param initialOrder
	 *            初始排序（不含order by）
	 * @return order by子句，两者都为空时为空串
	 */
	public static String rewriteOrderStr(String orderCondition, String initialOrder) {
		String order = orderCondition == null ? "" : orderCondition.trim();
		// Matches case-insensitively and across line breaks: "ORDER  BY start_time_ desc" leaves
		// "start_time_ desc"; text without the prefix passes through unchanged.
		Matcher matcher = ORDER_BY_PREFIX.matcher(order);
		if (matcher.matches()) {
			order = matcher.group(1).trim();
		}
		// CTProcesser decides how an empty order falls back to initialOrder.
		return CTProcesser.rewriteOrderStr(order, initialOrder);
	}

	// ----------------------流程定义XML--------------------

	/**
	 * 将Activiti流程定义XML转为不带BPMN默认命名空间的XML，
	 * 以便按节点名用XPath（如 /definitions/process/userTask[@id='...']）查找、修改。
	 * 其他命名空间（activiti、bpmndi、xsi等）保持不变。
	 *
	 * @param actBpmDefXml
	 *            Activiti流程定义XML
	 * @return 去掉BPMN命名空间的XML，无法解析时原样返回
	 */
	public static String getTPCBpmDefXml(String actBpmDefXml) {
		// A null document means the text could not be loaded, and the input is returned unchanged
		// instead of failing.
		Document document = Dom4jUtil.loadXml(actBpmDefXml);
		if (document == null) {
			return actBpmDefXml;
		}
		// The dom4j tree is renamed in place and then serialised, so the root loses its default
		// BPMN xmlns and the elements keep their local names.
		removeBpmnNamespace(document.getRootElement());
		return document.asXML();
	}

	/**
	 * 将不带BPMN命名空间的流程定义XML（getTPCBpmDefXml的结果及其修改）还原为Activiti流程定义XML：
	 * 无命名空间的节点归入BPMN默认命名空间。
	 *
	 * @param tpcBpmDefXml
	 *            不带BPMN命名空间的流程定义XML
	 * @return Activiti流程定义XML，无法解析时原样返回
	 */
	public static String getACTBpmDefXml(String tpcBpmDefXml) {
		Document document = Dom4jUtil.loadXml(tpcBpmDefXml);
		if (document == null) {
			return tpcBpmDefXml;
		}
		// Elements that already carry a namespace, such as activiti or bpmndi ones, are left
		// alone; only unqualified ones move into the BPMN namespace, which dom4j writes as a
		// default xmlns.
		addBpmnNamespace(document.getRootElement(), Namespace.get("", BPMN_MODEL_NAMESPACE));
		return document.asXML();
	}

	/**
	 * 按XPath（不带命名空间前缀，如 /definitions/process/callActivity[@id='...']）取流程定义XML中节点的属性值
	 *
	 * @param bpmDefXml
	 *            流程定义XML
	 * @param xpath
	 *            节点路径
	 * @param attributeName
	 *            属性名
	 * @return 属性值，节点或属性不存在时为null
	 */
	public static String getNodeAttributeValue(String bpmDefXml, String xpath, String attributeName) {
		// Blank input returns null without parsing.
		if (StringUtils.isBlank(bpmDefXml)) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace-unaware parsing of the stripped XML lets unprefixed paths such as
			// /definitions/process match by plain element name.
			factory.setNamespaceAware(false);
			// Any DOCTYPE makes parsing fail; the failure is caught below and null is returned.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			org.w3c.dom.Document document = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(getTPCBpmDefXml(bpmDefXml))));
			// Yields the first matching node in document order, or null when nothing matches.
			Object node = XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODE);
			// A path that selects an attribute, a text node or nothing gives null.
			if (!(node instanceof org.w3c.dom.Element)) {
				return null;
			}
			org.w3c.dom.Element element = (org.w3c.dom.Element) node;
			// hasAttribute tells a missing attribute from an empty one, since DOM getAttribute
			// returns an empty string for both.
			return element.hasAttribute(attributeName) ? element.getAttribute(attributeName) : null;
		} catch (Exception e) {
			// Every failure is logged and becomes null, so callers cannot tell bad XML or a bad
			// path from an absent attribute.
			LoggerBox.EXCEPTION_LOGGER.record("读取流程定义XML节点属性失败：" + xpath + "/@" + attributeName, e);
			return null;
		}
	}

	/**
	 * 取流程定义（主流程）的第一个任务节点：从开始节点沿连线找到的第一个用户任务，
	 * 途经网关、服务任务、事件等节点继续向后找，遇到嵌入子流程时进入子流程找，遇到调用子流程时取调用子流程节点本身。
	 *
	 * @param bpmnXml
	 *            流程定义XML
	 * @return 第一个任务节点ID，找不到时为null
	 */
	public static String getFirstTaskNode(String bpmnXml) {
		Document document = Dom4jUtil.loadXml(bpmnXml);
		if (document == null) {
			return null;
		}
		// getMainProcess picks the process; a fresh visited set is then shared with any nested
		// subprocess search.
		Element process = getMainProcess(document);
		return process == null ? null : getFirstTaskNode(process, new HashSet<String>());
	}

	/**
	 * 取流程定义中的节点，按节点类型分组：Map&lt;节点类型, Map&lt;节点ID, 节点名称&gt;&gt;。
	 * 节点类型为BPMN元素名（即NodeType的description，如userTask、subProcess、callActivity、exclusiveGateway、endEvent、sequenceFlow），
	 * 包括嵌入子流程中的节点；NodeType的每种类型都有对应的Map（无节点时为空Map），gateWay下为全部网关。
	 * 节点按主流程、子流程逐层排列，同层按定义顺序。
	 *
	 * @param bpmnXml
	 *            流程定义XML
	 * @return 按节点类型分组的节点ID与名称
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, String>> getTaskActivitys(String bpmnXml) {
		// Every NodeType gets an empty map up front, so a lookup by a known type never returns
		// null, even for an empty or unreadable definition.
		Map<String, Map<String, String>> taskActivitys = new ListOrderedMap();
		for (NodeType nodeType : NodeType.values()) {
			taskActivitys.put(nodeType.getDescription(), new ListOrderedMap());
		}
		Document document = Dom4jUtil.loadXml(bpmnXml);
		if (document == null) {
			return taskActivitys;
		}
		// Breadth-first over containers: top-level processes first, then each nested subprocess
		// appended as it is met, which gives the main-then-sub ordering.
		Deque<Element> containers = new ArrayDeque<Element>();
		for (Element element : childElements(document.getRootElement())) {
			if ("process".equals(element.getName())) {
				containers.add(element);
			}
		}
		while (!containers.isEmpty()) {
			Element container = containers.poll();
			for (Element element : childElements(container)) {
				String type = element.getName();
				String id = element.attributeValue("id");
				// Elements without an id, and non-flow children such as documentation, are
				// skipped.
				if (id == null || !isFlowElement(type)) {
					continue;
				}
				String name = StringUtils.defaultString(element.attributeValue("name"));
				// Types with no NodeType entry get a new map, appended after the predefined ones.
				Map<String, String> nodes = taskActivitys.get(type);
				if (nodes == null) {
					nodes = new ListOrderedMap();
					taskActivitys.put(type, nodes);
				}
				// A repeated id of the same type replaces the name but keeps its first position.
				nodes.put(id, name);
				// Every gateway kind is also collected under the combined GATEWAY entry.
				if (type.endsWith("Gateway")) {
					taskActivitys.get(NodeType.GATEWAY.getDescription()).put(id, name);
				}
				// The container is scanned after everything already queued.
				if (SUB_CONTAINERS.contains(type)) {
					containers.add(element);
				}
			}
		}
		return taskActivitys;
	}

	// ----------------------流与文件--------------------

	/**
	 * 读取输入流的全部字节，读完关闭输入流
	 *
	 * @param inputStream
	 *            输入流
	 * @return 字节数组，输入流为null时为null
	 * @throws UncheckedIOException
	 *             读取失败
	 */
	public static byte[] readByte(InputStream inputStream) {
		// null input is returned as null, without an exception.
		if (inputStream == null) {
			return null;
		}
		// The caller's stream is closed here in every case, on success or failure.
		try (InputStream in = inputStream) {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException("读取流数据失败", e);
		}
	}

	/**
	 * 按UTF-8将输入流读为文本，读完关闭输入流
	 *
	 * @param inputStream
	 *            输入流
	 * @return 文本，输入流为null时为null
	 * @throws IOException
	 *             读取失败
	 */
	public static String inputStream2String(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return null;
		}
		try (InputStream in = inputStream) {
			// Decoded as UTF-8 whatever encoding the data declares.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * 将输入流（流程定义图片或XML资源）写到响应中，写完关闭输入流。
	 * 响应未设置内容类型时按数据内容判断（image/png、application/xml等）；输入流为null时响应404。
	 *
	 * @param response
	 *            响应
	 * @param inputStream
	 *            输入流
	 * @throws IOException
	 *             读写失败
	 */
	public static void responseWriteInputStreamByte(HttpServletResponse response, InputStream inputStream) throws IOException {
		if (inputStream == null) {
			// sendError on a committed response throws IllegalStateException, so a response
			// already under way is left as it is.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		// The buffer provides the mark/reset that guessContentTypeFromStream needs to sniff the
		// leading bytes and leave them unread for the copy.
		try (InputStream in = new BufferedInputStream(inputStream)) {
			// A content type set by the caller is kept; sniffing only fills a missing one.
			if (response.getContentType() == null) {
				String contentType = URLConnection.guessContentTypeFromStream(in);
				// When the bytes are not recognised, no content type is set.
				if (contentType != null) {
					response.setContentType(contentType);
				}
			}
			// The response stream is flushed but not closed; only the input is closed, by the try.
			IOUtils.copy(in, response.getOutputStream());
			response.getOutputStream().flush();
		}
	}

	/**
	 * 取文件名的主名（去掉路径与扩展名，.bpmn20.xml整体作为扩展名）
	 *
	 * @param fileName
	 *            文件名，如 leave.bpmn20.xml、leave.bar
	 * @return 主名，如 leave
	 */
	public static String getFileMain(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Directory parts are dropped first, with either separator.
		String name = FilenameUtils.getName(fileName);
		// The suffix match ignores case: "dir/Leave.BPMN20.XML" gives "Leave", "leave.bar" gives
		// "leave", and "a.tar.gz" loses only ".gz".
		if (name.toLowerCase().endsWith(BPMN20_XML_SUFFIX)) {
			return name.substring(0, name.length() - BPMN20_XML_SUFFIX.length());
		}
		return FilenameUtils.removeExtension(name);
	}

	/**
	 * 将流程定义的图片资源导出到 exportDir/流程KEY/版本号/图片资源名，文件已存在时不再导出
	 *
	 * @param repositoryService
	 *            流程仓库服务
	 * @param processDefinition
	 *            流程定义
	 * @param exportDir
	 *            导出目录
	 * @return 图片文件路径，流程定义没有图片资源时为null
	 * @throws IOException
	 *             写文件失败，或资源名指向导出目录之外
	 */
	public static String exportDiagramToFile(RepositoryService repositoryService, ProcessDefinition processDefinition,
			String exportDir) throws IOException {
		String diagramResourceName = processDefinition.getDiagramResourceName();
		// Without a diagram resource there is nothing to export, and the file system is not
		// touched.
		if (StringUtils.isBlank(diagramResourceName)) {
			return null;
		}
		// Canonical paths resolve ".." and symbolic links, so the containment check below compares
		// real locations.
		File baseDir = new File(exportDir).getCanonicalFile();
		// The layout is exportDir/key/version/resourceName, e.g. export/leave/3/leave.png for
		// version 3 of key leave.
		File diagramFile = new File(new File(new File(baseDir, processDefinition.getKey()),
				String.valueOf(processDefinition.getVersion())), diagramResourceName).getCanonicalFile();
		// The separator in the prefix keeps a sibling such as export2 from passing for export; a
		// resource name that resolves outside the base throws.
		if (!diagramFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("流程定义图片资源路径不在导出目录中：" + diagramResourceName);
		}
		// An existing file is reused without comparing contents, so each key and version is
		// written at most once.
		if (diagramFile.exists()) {
			return diagramFile.getPath();
		}
		InputStream resourceAsStream = repositoryService.getResourceAsStream(processDefinition.getDeploymentId(),
				diagramResourceName);
		if (resourceAsStream == null) {
			return null;
		}
		try (InputStream in = resourceAsStream) {
			// copyInputStreamToFile creates missing parent folders.
			FileUtils.copyInputStreamToFile(in, diagramFile);
		}
		return diagramFile.getPath();
	}

	// ----------------------流程跟踪--------------------

	/**
	 * 封装流程跟踪图上单个活动节点的信息：位置（x、y）、大小（width、height）、是否当前活动（currentActiviti），
	 * 及节点说明vars（节点名称、任务类型、任务所属角色、任务候选人、当前处理人、节点说明、描述）
	 *
	 * @param activity
	 *            活动节点
	 * @param currentActiviti
	 *            是否当前（或已经过的）活动节点
	 * @param processInstance
	 *            流程实例
	 * @param bpIdentityService
	 *            用户与组服务
	 * @param bpTaskService
	 *            任务服务
	 * @return 活动节点信息
	 */
	public static Map<String, Object> packageSingleActivitiInfo(ActivityImpl activity, boolean currentActiviti,
			ProcessInstance processInstance, BPIdentityService bpIdentityService, BPTaskService bpTaskService) {
		// Insertion-ordered maps keep these keys in this order when serialised for the view.
		Map<String, Object> activityInfo = new LinkedHashMap<String, Object>();
		activityInfo.put("currentActiviti", currentActiviti);
		activityInfo.put("x", activity.getX());
		activityInfo.put("y", activity.getY());
		activityInfo.put("width", activity.getWidth());
		activityInfo.put("height", activity.getHeight());

		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		Map<String, Object> properties = activity.getProperties();
		vars.put("节点名称", properties.get("name"));
		// Known type names become Chinese labels; other names pass through unchanged.
		vars.put("任务类型", parseToZhType((String) properties.get("type")));

		// null for anything that is not a user task, which skips the role, candidate and handler
		// entries.
		TaskDefinition taskDefinition = getTaskDefinition(activity);
		if (taskDefinition != null) {
			// 任务的处理角色
			List<String> groupNames = new ArrayList<String>();
			for (Expression expression : taskDefinition.getCandidateGroupIdExpressions()) {
				String groupId = expression.getExpressionText();
				// Only literal group ids are resolved; expression text is shown raw, and an
				// unknown or unnamed group falls back to its id.
				Group group = isLiteral(groupId) ? bpIdentityService.getGroupByGroupId(groupId) : null;
				groupNames.add(group != null && group.getName() != null ? group.getName() : groupId);
			}
			if (!groupNames.isEmpty()) {
				vars.put("任务所属角色", StringUtils.join(groupNames, ","));
			}
			// 任务的候选人
			List<String> userNames = new ArrayList<String>();
			for (Expression expression : taskDefinition.getCandidateUserIdExpressions()) {
				String userId = expression.getExpressionText();
				// Literal user ids become display names; expressions stay as written.
				userNames.add(isLiteral(userId) ? getUserName(bpIdentityService, userId) : userId);
			}
			if (!userNames.isEmpty()) {
				vars.put("任务候选人", StringUtils.join(userNames, ","));
			}
			// 当前处理人
			if (currentActiviti && processInstance != null) {
				List<String> assignees = new ArrayList<String>();
				// One node can have several tasks, e.g. multi-instance ones; their assignees are
				// joined with commas, and unassigned tasks are skipped.
				List<Task> tasks = bpTaskService.getTasksByProInstIdTaskDefKey(processInstance.getId(), activity.getId());
				if (tasks != null) {
					for (Task task : tasks) {
						if (task.getAssignee() != null) {
							assignees.add(getUserName(bpIdentityService, task.getAssignee()));
						}
					}
				}
				if (!assignees.isEmpty()) {
					vars.put("当前处理人", StringUtils.join(assignees, ","));
				}
			}
		}
		// The key is present even when the documentation is null.
		vars.put("节点说明", properties.get("documentation"));
		ProcessDefinitionImpl processDefinition = activity.getProcessDefinition();
		// Process-level description, the same on every node of the definition.
		vars.put("描述", processDefinition == null ? null : processDefinition.getDescription());
		activityInfo.put("vars", vars);
		return activityInfo;
	}

	// ----------------------内部方法--------------------

	/**
	 * 去掉节点及其子节点的BPMN命名空间
	 */
	@SuppressWarnings("unchecked")
	private static void removeBpmnNamespace(Element element) {
		// Only elements in the BPMN namespace are renamed to their bare local name, so prefixed
		// BPMN elements lose their prefix too.
		if (BPMN_MODEL_NAMESPACE.equals(element.getNamespaceURI())) {
			element.setQName(QName.get(element.getName()));
		}
		// Iterates a copy because the live list changes inside the loop; only an unprefixed BPMN
		// declaration is dropped, and other declarations stay.
		for (Namespace namespace : new ArrayList<Namespace>(element.declaredNamespaces())) {
			if (BPMN_MODEL_NAMESPACE.equals(namespace.getURI()) && StringUtils.isEmpty(namespace.getPrefix())) {
				element.remove(namespace);
			}
		}
		for (Element child : childElements(element)) {
			removeBpmnNamespace(child);
		}
	}

	/**
	 * 将节点及其子节点中无命名空间的节点归入BPMN命名空间
	 */
	private static void addBpmnNamespace(Element element, Namespace bpmnNamespace) {
		// Only unqualified elements move; the recursion covers the whole subtree.
		if (StringUtils.isEmpty(element.getNamespaceURI())) {
			element.setQName(QName.get(element.getName(), bpmnNamespace));
		}
		for (Element child : childElements(element)) {
			addBpmnNamespace(child, bpmnNamespace);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Element> childElements(Element element) {
		// Returns a copy, so callers may change the tree while iterating.
		return new ArrayList<Element>(element.elements());
	}

	/**
	 * 主流程：第一个可执行的process，都不可执行时取第一个process
	 */
	private static Element getMainProcess(Document document) {
		Element first = null;
		for (Element element : childElements(document.getRootElement())) {
			if ("process".equals(element.getName())) {
				// A missing isExecutable counts as executable; only the value false, in any case,
				// skips a process.
				if (!"false".equalsIgnoreCase(element.attributeValue("isExecutable"))) {
					return element;
				}
				if (first == null) {
					first = element;
				}
			}
		}
		return first;
	}

	/**
	 * 在流程或嵌入子流程容器中，从开始节点沿连线找第一个任务节点
	 */
	private static String getFirstTaskNode(Element container, Set<String> visited) {
		// Only direct children are indexed, so the search stays within this container's own nodes
		// and flows.
		Map<String, Element> nodes = new LinkedHashMap<String, Element>();
		List<Element> flows = new ArrayList<Element>();
		Element startEvent = null;
		for (Element element : childElements(container)) {
			String type = element.getName();
			if (NodeType.SEQUENCEFLOW.getDescription().equals(type)) {
				flows.add(element);
			} else if (element.attributeValue("id") != null) {
				nodes.put(element.attributeValue("id"), element);
				if (startEvent == null && NodeType.START.getDescription().equals(type)) {
					startEvent = element;
				}
			}
		}
		// A container without a start event yields null; a caller walking an enclosing process
		// then continues past it.
		if (startEvent == null) {
			return null;
		}
		// Breadth-first, so the task fewest flows from the start wins, with ties broken by flow
		// order in the XML; e.g. start, exclusiveGateway, userTask A returns A.
		Deque<Element> queue = new ArrayDeque<Element>();
		queue.add(startEvent);
		while (!queue.isEmpty()) {
			Element node = queue.poll();
			String nodeId = node.attributeValue("id");
			// The visited set, shared with nested calls, ends cycles and repeat visits.
			if (!visited.add(nodeId)) {
				continue;
			}
			String type = node.getName();
			// The start event is only the origin and is never returned.
			if (node != startEvent) {
				if (NodeType.USERTASK.getDescription().equals(type) || NodeType.callActivity.getDescription().equals(type)) {
					return nodeId;
				}
				// A subprocess with no reachable task is not a dead end; its outgoing flows are
				// still followed below.
				if (SUB_CONTAINERS.contains(type)) {
					String subFirstTask = getFirstTaskNode(node, visited);
					if (subFirstTask != null) {
						return subFirstTask;
					}
				}
			}
			// Every flow is scanned for each dequeued node, matching on sourceRef.
			for (Element flow : flows) {
				if (nodeId.equals(flow.attributeValue("sourceRef"))) {
					Element target = nodes.get(flow.attributeValue("targetRef"));
					// targetRef ids not among this container's nodes are ignored.
					if (target != null) {
						queue.add(target);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 是否流程节点（事件、任务、网关、子流程、连线）
	 */
	private static boolean isFlowElement(String type) {
		// Classified by element name: names ending in Event, Task or Gateway count, as do plain
		// task, the sub containers, callActivity and sequenceFlow; e.g. boundaryEvent and
		// serviceTask count, laneSet and textAnnotation do not.
		return type.endsWith("Event") || type.endsWith("Task") || type.endsWith("Gateway") || "task".equals(type)
				|| SUB_CONTAINERS.contains(type) || NodeType.callActivity.getDescription().equals(type)
				|| NodeType.SEQUENCEFLOW.getDescription().equals(type);
	}

	/**
	 * 活动节点的任务定义（含多实例任务），非用户任务为null
	 */
	private static TaskDefinition getTaskDefinition(ActivityImpl activity) {
		// User-task behaviour gives the definition directly; otherwise the definition entity's
		// task map is looked up by activity id.
		if (activity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
			return ((UserTaskActivityBehavior) activity.getActivityBehavior()).getTaskDefinition();
		}
		if (activity.getProcessDefinition() instanceof ProcessDefinitionEntity) {
			Map<String, TaskDefinition> taskDefinitions = ((ProcessDefinitionEntity) activity.getProcessDefinition())
					.getTaskDefinitions();
			return taskDefinitions == null ? null : taskDefinitions.get(activity.getId());
		}
		return null;
	}

	/**
	 * 表达式文本是否为固定值（非 ${...}、#{...} 表达式）
	 */
	private static boolean isLiteral(String expressionText) {
		// null is not literal, and text containing ${ or #{ anywhere counts as an expression.
		return expressionText != null && !expressionText.contains("${") && !expressionText.contains("#{");
	}

	/**
	 * 用户姓名，用户不存在时为用户ID
	 */
	private static String getUserName(BPIdentityService bpIdentityService, String userId) {
		User user = bpIdentityService.getUserByUserId(userId);
		if (user == null) {
			return userId;
		}
		// First and last names are joined with a space and trimmed: only a first name "A" gives
		// "A", and when both are empty the id is shown instead.
		String name = StringUtils.trimToEmpty(StringUtils.defaultString(user.getFirstName()) + " "
				+ StringUtils.defaultString(user.getLastName()));
		return name.isEmpty() ? userId : name;
	}

	/**
	 * 节点类型的中文名称
	 */
	private static String parseToZhType(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case "startEvent":
			return "开始节点";
		case "endEvent":
			return "结束节点";
		case "userTask":
			return "用户任务";
		case "serviceTask":
			return "系统任务";
		case "scriptTask":
			return "脚本任务";
		case "subProcess":
			return "子流程";
		case "callActivity":
			return "调用子流程";
		case "exclusiveGateway":
			return "排他网关";
		case "inclusiveGateway":
			return "包容网关";
		case "parallelGateway":
			return "并行网关";
		// Unmapped types, such as boundaryEvent, are returned unchanged.
		default:
			return type;
		}
	}
}
