/*
 * Edits Activiti process definitions in two parallel forms: the dom4j XML document and the parsed
 * in-memory ActivityImpl/TransitionImpl entities. Flow conditions become either a
 * conditionExpression CDATA child in the XML or condition properties on a transition.
 * Multi-instance settings are added or removed either as a multiInstanceLoopCharacteristics
 * element or by swapping an activity's behavior. The entity setter first calls the entity cancel
 * method so that it wraps a plain behavior. updateProDefResource reformats the edited XML, writes
 * it into ACT_GE_BYTEARRAY, then regenerates the diagram and writes the PNG row of the same
 * deployment.
 */
package bap.plugins.bpm.util.workflow;

import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.service.BPDefinitionService;
import bap.plugins.bpm.core.service.handler.FlowImageService;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.plugins.bpm.prodefset.domain.enums.NodeType;
import bap.plugins.bpm.prorun.domain.enums.VarPre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.model.MapExceptionEntry;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.CallActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SequentialMultiInstanceBehavior;
import org.activiti.engine.impl.bpmn.behavior.SubProcessActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.el.UelExpressionCondition;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.image.ProcessDiagramGenerator;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程定义工具类
 */
public class BpmProDefUtil {
    /**
     * 获取流程定义XML对应的节点数据
     *
     * @param proDefDocument
     * @param flowId
     * @return
     */
    private static Element getFlowElementMain(Document proDefDocument, String flowId) {
        // The search first looks at sequence flows directly under the process; if none matches, it
        // goes down one subProcess level and passes the nested search to getFlowElementSub.
        String flowElementPath = "/definitions/process";
        // flowId is pasted into the XPath predicate, so selectSingleNode returns the first
        // sequenceFlow with exactly that id at this depth only, or null.
        Element flowElement = (Element) proDefDocument.getRootElement().selectSingleNode(flowElementPath + "/sequenceFlow[@id='" + flowId + "']");
        if (flowElement != null) {
            return flowElement;
        }
        flowElementPath += "/subProcess";
        flowElement = (Element) proDefDocument.getRootElement().selectSingleNode(flowElementPath + "/sequenceFlow[@id='" + flowId + "']");
        return getFlowElementSub(proDefDocument, flowElement, flowElementPath, flowId);
    }

    /**
     * Each call appends one more "/subProcess" to the path and retries, so the depth grows by one
     * level per call, e.g. /definitions/process/subProcess, then
     * /definitions/process/subProcess/subProcess; the first element found is returned unchanged up
     * the call chain.
     */
    private static Element getFlowElementSub(Document proDefDocument, Element flowElement, String flowElementPath, String flowId) {
        if (flowElement != null) {
            return flowElement;
        }
        flowElementPath += "/subProcess";
        flowElement = (Element) proDefDocument.getRootElement().selectSingleNode(flowElementPath + "/sequenceFlow[@id='" + flowId + "']");
        return getFlowElementSub(proDefDocument, flowElement, flowElementPath, flowId);
    }

    /**
     * 设置流程定义XML资源连线条件
     *
     * @param proDefDocument
     * @param flowId
     * @param flowCond
     * @return
     */
    @Transactional
    public static Document setProDefXMLFlowCond(Document proDefDocument, String flowId, String flowCond) {
        // A null condition leaves the document untouched, and the same document instance is
        // returned.
        if (flowCond != null) {
            // 解析EL
            if (!flowCond.startsWith("${")) {
                // A bare expression is wrapped as UEL, e.g. "amount > 100" becomes "${amount >
                // 100}"; text already starting with "${" is kept as is.
                flowCond = "${" + flowCond + "}";
            }
            Element flowElement = getFlowElementMain(proDefDocument, flowId);
            // 判断是否已经存在条件,新建或者覆盖
            Element flowConditionElement = flowElement.element("conditionExpression");
            // An existing condition is replaced only when its text differs from the new one; equal
            // text leaves the element as it is.
            if (flowConditionElement != null) {
                if (!flowCond.equals(flowConditionElement.getStringValue())) {
                    // The old element is removed and a new one added, rather than edited, so that
                    // the condition is written as fresh CDATA with the xsi:type tFormalExpression
                    // attribute.
                    flowElement.remove(flowConditionElement);
                    Element elAdd = flowElement.addElement("conditionExpression");
                    elAdd.addAttribute("xsi:type", "tFormalExpression");
                    elAdd.addCDATA(flowCond);
                }
            } else {
                // With no existing condition, the new conditionExpression is appended as the last
                // child of the sequenceFlow.
                Element elAdd = flowElement.addElement("conditionExpression");
                elAdd.addAttribute("xsi:type", "tFormalExpression");
                elAdd.addCDATA(flowCond);
            }
        }
        return proDefDocument;
    }

    /**
     * 设置流程定义实体连线条件
     *
     * @param transitionImpl
     * @param flowCond
     */
    @Transactional
    public static void setProDefEntityFlowCond(TransitionImpl transitionImpl, String flowCond, SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        // Three properties change together: conditionText keeps the raw text, documentation is
        // cleared, and condition holds the UelExpressionCondition that the engine evaluates when
        // it considers this transition.
        transitionImpl.setProperty("conditionText", flowCond);
        transitionImpl.setProperty("documentation", null);
        UelExpressionCondition uelExpressionCondition = new UelExpressionCondition(flowCond);
        transitionImpl.setProperty("condition", uelExpressionCondition);
    }

    /**
     * 设置流程定义实体多实例节点
     *
     * @param activityImpl
     */
    @Transactional
    public static void setProDefEntityMultiInstTask(ActivityImpl activityImpl, String bpSequential, SpringProcessEngineConfiguration springProcessEngineConfiguration, BPDefinitionService bpDefinitionService) {
        //第一步、移除多实例
        cancelProDefEntityMultiInstTask(activityImpl, bpDefinitionService, springProcessEngineConfiguration);
        //第二步、设置多实例
        String nodeType = (String) activityImpl.getProperty("type");
        // taskKeyString strips the node-type prefix from the activity id, e.g.
        // "BPM_TASKDEFKEY_approve" minus the 15-character enum name gives "approve"; for any other
        // node type it stays empty, so the element variable is just the assignee prefix.
        String taskKeyString = "";
        if (NodeType.USERTASK.getDescription().equals(nodeType)) {
            taskKeyString = activityImpl.getId().substring(VarPre.BPM_TASKDEFKEY_.name().length());
        } else if (NodeType.SUBPROCESS.getDescription().equals(nodeType)) {
            taskKeyString = activityImpl.getId().substring(VarPre.BPM_SUBPROCESS_.name().length());
        } else if (NodeType.callActivity.getDescription().equals(nodeType)) {
            taskKeyString = activityImpl.getId().substring(VarPre.BPM_CALLACTIVITY_.name().length());
        }
        //已转换为多实例不用重复转换
        if (activityImpl.getProperty("multiInstance") != null
                && (Boolean.parseBoolean(bpSequential)?"sequential":"parallel")
                .equals(String.valueOf(activityImpl.getProperty("multiInstance")))) {
            return;
        }
        MultiInstanceActivityBehavior miActivityBehavior = null;
        //多实例消息完成时，当设置为【顺序】（isSequential为true）时，按userTask定义该流程实例的处理人按顺序，设置为【并行】（isSequential为false）时，ParallelMultiInstanceBehavior
        boolean isSequential = Boolean.parseBoolean(bpSequential) ? true : false;
        // Boolean.parseBoolean is true only for "true" in any letter case; null or any other text
        // selects the parallel behavior.
        if (isSequential) {
            // The new multi-instance behavior wraps the node's current behavior; because the
            // cancel call above has already restored a plain user-task, subprocess or
            // call-activity behavior, an earlier multi-instance wrapper is not wrapped a second
            // time.
            miActivityBehavior = new SequentialMultiInstanceBehavior(activityImpl, (AbstractBpmnActivityBehavior) activityImpl.getActivityBehavior());
        } else {
            miActivityBehavior = new ParallelMultiInstanceBehavior(activityImpl, (AbstractBpmnActivityBehavior) activityImpl.getActivityBehavior());
        }
        //三、触发完成条件  触发器可以是Boolean的简单返回，也可以是类实现（JavaDelegate或ActivityBehavior）然后执行业务逻辑判断
        Expression expressionCompletionCondition = springProcessEngineConfiguration.getExpressionManager().createExpression(
                "${signComplete.isComplete(execution)}");
        // The engine evaluates ${signComplete.isComplete(execution)} as instances complete,
        // letting the signComplete bean end the multi-instance step early.
        miActivityBehavior.setCompletionConditionExpression(expressionCompletionCondition);
        //四、多实例集合   循环的集合：控制流进入多实例环节的数据结构（例如数组，集合），基于此集合的数量，设置的多实例的实例化数量；
        Expression expressionCollection = springProcessEngineConfiguration.getExpressionManager()
                .createExpression("${taskUserAssignService.getMultipleUser(execution)}");
        // The collection returned by taskUserAssignService.getMultipleUser sets how many instances
        // are created, one per element.
        miActivityBehavior.setCollectionExpression(expressionCollection);
        //五、多实例元素变量  循环的元素变量：代表的多实例集合的元素，如果多实例集合为一个数组，每一个多实例的实例化环节都需要一个位置，根据这个位置去指派处理人场景，必须在活动内部设置此变量，即该例子中设置false，这样每个线程内部会拥有自己的内部变量，否则导致赋值错误，详情见该类中：createInstances(ActivityExecution execution)方法；
        miActivityBehavior.setCollectionElementVariable(VarPre.BPM_PRORUNVAR_ASSIGNEE_.name() + taskKeyString);
        //=== 更新节点信息 ===
        activityImpl.setActivityBehavior(miActivityBehavior);
        // Scope is set to true so the multi-instance execution has its own variable scope for each
        // instance's element variable; the cancel method sets it back to false.
        activityImpl.setAsync(false);
        activityImpl.setScope(true);
        //设置节点为多实例
        activityImpl.setProperty("multiInstance", Boolean.parseBoolean(bpSequential) ? "sequential" : "parallel");
    }

    /**
     * 取消流程定义实体多实例节点
     *
     * @param activityImpl
     */
    @Transactional
    public static void cancelProDefEntityMultiInstTask(ActivityImpl activityImpl, BPDefinitionService bpDefinitionService, SpringProcessEngineConfiguration springProcessEngineConfiguration) {
        // A node without the multiInstance property is left alone, so this method is a no-op on
        // plain nodes and can run first inside setProDefEntityMultiInstTask.
        if (activityImpl.getProperty("multiInstance") == null) {
            return;
        }
        //更新节点信息
        activityImpl.setAsync(false);
        activityImpl.setScope(false);
        String nodeType = (String) activityImpl.getProperty("type");
        ActivityBehavior activityBehavior = null;
        // The plain behavior is rebuilt according to the node type stored in the "type" property.
        if (NodeType.USERTASK.getDescription().equals(nodeType)) {
            // The TaskDefinition is taken from the process definition entity loaded by id and
            // keyed by activity id, so the restored user task uses the same definition the
            // deployed entity holds.
            Map<String, TaskDefinition> taskDefinitions = bpDefinitionService.getProDefEntityByProDefId(activityImpl.getProcessDefinition().getId()).getTaskDefinitions();
            TaskDefinition taskDefinition = taskDefinitions.get(activityImpl.getId());
            activityBehavior = new UserTaskActivityBehavior(activityImpl.getId(), taskDefinition);
        } else if (NodeType.SUBPROCESS.getDescription().equals(nodeType)) {
            activityBehavior = new SubProcessActivityBehavior();
        } else if (NodeType.callActivity.getDescription().equals(nodeType)) {
            // The called process key is read from the calledElement attribute of a top-level
            // callActivity in the stored definition XML.
            String proDefKey = BpmUtil.getNodeAttributeValue(
                    bpDefinitionService.getDefXmlByProDefId(activityImpl.getProcessDefinition().getId()),
                    "/definitions/process/callActivity[@id='" + activityImpl.getId() + "']", "calledElement");
            // The restored call activity is built with an empty list of exception mappings.
            List<MapExceptionEntry> mapExceptions = new ArrayList<>();
            activityBehavior = new CallActivityBehavior(proDefKey, mapExceptions);
        }
        activityImpl.setActivityBehavior(activityBehavior);
        //清除节点的多实例
        Map<String, Object> proPerties = activityImpl.getProperties();
        proPerties.remove("multiInstance");
        activityImpl.setProperties(proPerties);
    }

    /**
     * 获取流程定义XML中节点的multiInstanceLoopCharacteristics元素
     *
     * @param proDefDocument
     * @param taskDefKey
     * @return
     */
    @Transactional
    public static Element getMultiInstTaskSetElement(Document proDefDocument, String taskDefKey) {
        // Lookup order is top-level userTask, top-level subProcess, userTask inside a subProcess,
        // top-level callActivity, then userTask inside a callActivity; the first match wins, and
        // nesting is searched one level deep only.
        Element taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/userTask[@id='" + taskDefKey + "']");
        if (taskElement == null) {
            taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess[@id='" + taskDefKey + "']");
        }
        if (taskElement == null) {
            taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess/userTask[@id='" + taskDefKey + "']");
        }
        if (taskElement == null) {
            taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity[@id='" + taskDefKey + "']");
        }
        if (taskElement == null) {
            taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity/userTask[@id='" + taskDefKey + "']");
        }
        // Returns null when the node has no multiInstanceLoopCharacteristics child;
        // cancelProDefXMLMultiInstTask treats null as "nothing to remove".
        Element multiInstTaskSetElement = taskElement.element("multiInstanceLoopCharacteristics");
        return multiInstTaskSetElement;
    }

    /**
     * 设置流程定义XML中节点的multiInstanceLoopCharacteristics元素
     *
     * @param proDefDocument
     * @param taskDefKey
     * @param processEngine
     * @return
     */
    @Transactional
    public static Document setProDefXMLMultiInstTask(String proDefId, Document proDefDocument, String taskDefKey, String bpSequential, ProcessEngineFactoryBean processEngine, BPDefinitionService bpDefinitionService) {
        // A null key returns the document unchanged.
        if (taskDefKey != null) {
            String taskKeyString = "";
            Element taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/userTask[@id='" + taskDefKey + "']");
            // taskKeyString is recomputed at each fallback so the stripped prefix matches the kind
            // of element found, e.g. "BPM_CALLACTIVITY_c1" matched as a callActivity loses its
            // 17-character prefix and gives "c1".
            taskKeyString = taskDefKey.substring(VarPre.BPM_TASKDEFKEY_.name().length());
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess[@id='" + taskDefKey + "']");
                taskKeyString = taskDefKey.substring(VarPre.BPM_SUBPROCESS_.name().length());
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess/userTask[@id='" + taskDefKey + "']");
                taskKeyString = taskDefKey.substring(VarPre.BPM_TASKDEFKEY_.name().length());
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity[@id='" + taskDefKey + "']");
                taskKeyString = taskDefKey.substring(VarPre.BPM_CALLACTIVITY_.name().length());
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity/userTask[@id='" + taskDefKey + "']");
                taskKeyString = taskDefKey.substring(VarPre.BPM_TASKDEFKEY_.name().length());
            }
            Element multiInstTaskSetElement = taskElement.element("multiInstanceLoopCharacteristics");

            // An existing loop element is updated in place; otherwise a new one is built in the
            // else branch.
            if (multiInstTaskSetElement != null) {
                //===修改节点信息===
                //0、多实例消息完成时，当设置为【顺序】（isSequential为true）时，按userTask定义该流程实例的处理人按顺序，设置为【并行】（isSequential为false）时，ParallelMultiInstanceBehavior
                Attribute isSequential = multiInstTaskSetElement.attribute("isSequential");
                // Each attribute is removed before being added again so that it appears once,
                // carrying the new value.
                if (isSequential != null) {
                    multiInstTaskSetElement.remove(isSequential);
                }
                multiInstTaskSetElement.addAttribute("isSequential", bpSequential);
                //1、多实例集合  循环的集合：控制流进入多实例环节的数据结构（例如数组，集合），基于此集合的数量，设置的多实例的实例化数量；
                Attribute collection = multiInstTaskSetElement.attribute("collection");
                if (collection != null) {
                    multiInstTaskSetElement.remove(collection);
                }
                // The collection, element-variable and completion expressions match the ones
                // setProDefEntityMultiInstTask installs on the entity, keeping the XML and
                // in-memory forms consistent.
                multiInstTaskSetElement.addAttribute("activiti:collection", "${taskUserAssignService.getMultipleUser(execution)}");
                //2、多实例元素变量  循环的元素变量：代表的多实例集合的元素，如果多实例集合为一个数组，每一个多实例的实例化环节都需要一个位置，根据这个位置去指派处理人场景，必须在活动内部设置此变量，即该例子中设置false，这样每个线程内部会拥有自己的内部变量，否则导致赋值错误，详情见该类中：createInstances(ActivityExecution execution)方法；
                Attribute elementVariable = multiInstTaskSetElement.attribute("elementVariable");
                if (elementVariable != null) {
                    multiInstTaskSetElement.remove(elementVariable);
                }
                // The element variable is the assignee prefix plus the stripped key, e.g. key
                // "BPM_TASKDEFKEY_approve" gives BPM_PRORUNVAR_ASSIGNEE_approve.
                multiInstTaskSetElement.addAttribute("activiti:elementVariable", VarPre.BPM_PRORUNVAR_ASSIGNEE_.name() + taskKeyString);
                //3、多实例完成条件，已存在则覆盖
                Element completionConditionElement = multiInstTaskSetElement.element("completionCondition");
                // An existing completionCondition has its text overwritten; otherwise a new child
                // element is appended.
                if (completionConditionElement != null) {
                    completionConditionElement.setText("${signComplete.isComplete(execution)}");
                } else {
                    completionConditionElement = multiInstTaskSetElement.addElement("completionCondition");
                    completionConditionElement.addText("${signComplete.isComplete(execution)}");
                }
            } else {
                // With no loop element yet, a new one is appended as the last child of the task
                // element with all four settings.
                Element multiInstTaskSetElement1 = taskElement.addElement("multiInstanceLoopCharacteristics");
                //0、多实例消息完成时，当设置为【顺序】（isSequential为true）时，按userTask定义该流程实例的处理人按顺序，设置为【并行】（isSequential为false）时，ParallelMultiInstanceBehavior
                multiInstTaskSetElement1.addAttribute("isSequential", bpSequential);
                //1、多实例集合  循环的集合：控制流进入多实例环节的数据结构（例如数组，集合），基于此集合的数量，设置的多实例的实例化数量；
                multiInstTaskSetElement1.addAttribute("activiti:collection", "${taskUserAssignService.getMultipleUser(execution)}");
                //2、多实例元素变量  循环的元素变量：代表的多实例集合的元素，如果多实例集合为一个数组，每一个多实例的实例化环节都需要一个位置，根据这个位置去指派处理人场景，必须在活动内部设置此变量，即该例子中设置false，这样每个线程内部会拥有自己的内部变量，否则导致赋值错误，详情见该类中：createInstances(ActivityExecution execution)方法；
                multiInstTaskSetElement1.addAttribute("activiti:elementVariable", VarPre.BPM_PRORUNVAR_ASSIGNEE_.name() + taskKeyString);
                //3、多实例完成条件
                Element newcompletionConditionElement = multiInstTaskSetElement1.addElement("completionCondition");
                newcompletionConditionElement.addText("${signComplete.isComplete(execution)}");
            }
        }
        return proDefDocument;
    }

    /**
     * 取消流程定义XML中节点的multiInstanceLoopCharacteristics元素
     *
     * @param proDefDocument
     * @param taskDefKey
     * @return
     */
    @Transactional
    public static Document cancelProDefXMLMultiInstTask(Document proDefDocument, String taskDefKey) {
        if (taskDefKey != null) {
            // Uses the same lookup order as getMultiInstTaskSetElement, so taskElement is the
            // parent of the element that method returns.
            Element taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/userTask[@id='" + taskDefKey + "']");
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess[@id='" + taskDefKey + "']");
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/subProcess/userTask[@id='" + taskDefKey + "']");
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity[@id='" + taskDefKey + "']");
            }
            if (taskElement == null) {
                taskElement = (Element) proDefDocument.getRootElement().selectSingleNode("/definitions/process/callActivity/userTask[@id='" + taskDefKey + "']");
            }
            Element multiInstTaskSetElement = getMultiInstTaskSetElement(proDefDocument, taskDefKey);
            // When the node has no loop element, nothing is removed and the document is returned
            // as it was.
            if (multiInstTaskSetElement != null) {
                taskElement.remove(multiInstTaskSetElement);
            }
        }
        return proDefDocument;
    }


    @Transactional
    public static void updateProDefResource(String proDefId, Document proDefDocument, Document proDefDocumentRes, BPDefinitionService bpDefinitionService, ProcessEngineFactoryBean processEngine, ProcessDiagramGenerator processDiagramGenerator, final FlowImageService flowImageService) {
        try {
            // The document's XML text is converted by BpmUtil.getACTBpmDefXml, then parsed again
            // and pretty-printed so the stored resource is formatted UTF-8.
            String actBpmDefXml = BpmUtil.getACTBpmDefXml(proDefDocument.asXML());

            //格式化
            Document document = Dom4jUtil.loadXml(actBpmDefXml);
            OutputFormat outputFormat = OutputFormat.createPrettyPrint();
            // 指定XML编码
            outputFormat.setEncoding("UTF-8");
            // 2048 bytes is only the starting capacity; the stream grows to fit larger
            // definitions.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(2048);
            XMLWriter writer = new XMLWriter(outputStream, outputFormat);
            // A write failure is only printed; the method goes on with whatever the stream holds.
            try {
                writer.write(document);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Decoding with the same UTF-8 charset as the OutputFormat keeps the text consistent
            // with the encoding declared in the XML header.
            actBpmDefXml = outputStream.toString("UTF-8");

            final byte[] defBtyes = actBpmDefXml.getBytes("UTF-8");
            // The process definition supplies the resource name and deployment id that select the
            // row to overwrite.
            final ProcessDefinition proDef = bpDefinitionService.getProDefByProDefId(proDefId);

            /** 直接变更ACT_GE_BYTEARRAY表Bytes_字段 **/
            String sql = "UPDATE ACT_GE_BYTEARRAY SET BYTES_= ? WHERE NAME_= ? AND DEPLOYMENT_ID_ = ?";
            // The XML row is overwritten by plain JDBC, matched on NAME_ and DEPLOYMENT_ID_, so
            // only that deployment's copy of the resource changes.
            JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
            LobHandler lobHandler = new DefaultLobHandler();
            // The LOB-creating callback binds the bytes as a BLOB through DefaultLobHandler.
            jdbcTemplate.execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobHandler) {
                protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
                    lobCreator.setBlobAsBytes(ps, 1, defBtyes);
                    ps.setString(2, proDef.getResourceName());
                    ps.setString(3, proDef.getDeploymentId());
                }
            });

            // The stored bytes are parsed again into a BPMN model; the model is not kept, but a
            // conversion failure throws into the catch below, and the image row is then not
            // updated.
            InputStream inputStream = new ByteArrayInputStream(defBtyes);
            InputStreamReader inReader = new InputStreamReader(inputStream, "UTF-8");
            XMLStreamReader xtr = BPSingleton.getXMLInputFactoryInstance().createXMLStreamReader(inReader);
            BPSingleton.getBpmnXMLConverterInstance().convertToBpmnModel(xtr);
            //模拟处于引擎上下文
            Context.setProcessEngineConfiguration(processEngine.getProcessEngineConfiguration());

            //生成流程图片并更新图片资源
            InputStream generatePngDiagram = flowImageService.getProcessImage(proDefId);
            // The regenerated diagram stream is read fully into a byte array for the BLOB update.
            byte[] modelEditorSourceExtraByte = BpmUtil.readByte(generatePngDiagram);
            // The second update targets the PNG resource named after the definition key, e.g. key
            // "leave" selects "leave.png" in the same deployment.
            sql = "UPDATE ACT_GE_BYTEARRAY SET BYTES_= ? WHERE NAME_= ? AND DEPLOYMENT_ID_ = ?";
            jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
            lobHandler = new DefaultLobHandler();
            jdbcTemplate.execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobHandler) {
                protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
                    lobCreator.setBlobAsBytes(ps, 1, modelEditorSourceExtraByte);
                    ps.setString(2, proDef.getKey() + ".png");
                    ps.setString(3, proDef.getDeploymentId());
                }
            });
        } catch (Exception e) {
            // Any exception from formatting, either update or the conversion is only logged; the
            // caller is not told, and a row update that already ran is not undone here.
            LoggerBox.EXCEPTION_LOGGER.record("流程定义XML资源转化为流数据失败。", e);
        }
    }
}
