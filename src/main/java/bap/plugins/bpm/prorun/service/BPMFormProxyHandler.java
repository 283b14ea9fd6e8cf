/*
 * Forwards calls made on a dynamic proxy to a target form business service object. If the first
 * argument is already a ProDefSet, the call passes straight through. Otherwise that argument is
 * read as a process definition id, and its ProDefSet is fetched through a lazily obtained
 * ProDefSetService. The matching target method is then called with a ProDefSet-first signature. If
 * no ProDefSet is found, null is returned.
 */
package bap.plugins.bpm.prorun.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.plugins.bpm.prodefset.domain.ProDefSet;
import bap.plugins.bpm.prodefset.service.ProDefSetService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;

@Service
public class BPMFormProxyHandler implements InvocationHandler {
	private ProDefSetService proDefSetService;
	/**
	 * Target that receives the forwarded calls; only the one-argument constructor sets it.
	 */
	private Object concreteBpmFormBusServiceClass;

	public BPMFormProxyHandler() {

	}

	public BPMFormProxyHandler(Object concreteBpmFormBusServiceClass) {
		this.concreteBpmFormBusServiceClass = concreteBpmFormBusServiceClass;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// 以流程定义设置为首个参数的方法直接调用
		if (args[0] instanceof ProDefSet) {
			return concreteBpmFormBusServiceClass.getClass().getMethod(method.getName(), method.getParameterTypes())
					.invoke(concreteBpmFormBusServiceClass, args);
		}
		// A null argument becomes the text "null" here.
		String proDefId = String.valueOf(args[0]);
		String taskDefKey = "";
		if (args[1] != null) {
			taskDefKey = String.valueOf(args[1]);
		}
		String proInstId = String.valueOf(args[2]);
		if (args.length==4) {
			String businessKey = String.valueOf(args[3]);
		}
		Object object= null;
		if (proDefId != null) {
			// Fetched once from the Spring context, then cached in the field.
			if (proDefSetService == null) {
				proDefSetService = (ProDefSetService) SpringContextHolder.getBean(ProDefSetService.class);
			}
			ProDefSet proDefSet = proDefSetService.getProDefSet(proDefId);
			if (proDefSet != null) {
				Object[] args1 = ArrayUtils.EMPTY_OBJECT_ARRAY;
				args1=ArrayUtils.add(args1, proDefSet);
				Class[] parameterTypes=new Class[]{};
				parameterTypes=(Class[]) ArrayUtils.add(parameterTypes, ProDefSet.class);
				// Arguments from index 3 onward keep their declared types, and indices 1 and 2 are
				// dropped; for example, (id, key, instId, bizKey) becomes (proDefSet, bizKey).
				if (args.length>=4) {
					for (Integer i = 3; i < args.length; i++) {
						args1=ArrayUtils.add(args1, args[i]);
						parameterTypes=(Class[]) ArrayUtils.add(parameterTypes, method.getParameterTypes()[i]);
					}
				}
				// The lookup uses exact types, so the target needs a public method with this
				// signature or NoSuchMethodException is thrown.
				method=concreteBpmFormBusServiceClass.getClass().getMethod(method.getName(), parameterTypes);
				object= method.invoke(concreteBpmFormBusServiceClass, args1);
			}
		}
		return object;
	}

}
