package bap.pp.util.ztreehelp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Platform stand-in: turns tree objects into the maps that zTree reads (id, pid, name, isParent, open, icon). */
@Component
public class ZTreeMapHelper<T extends ZTreeMap> {

	/** One zTree node for the object; bp is the context path that the icon is relative to. */
	public Map<String, Object> parseObjToMap(ZTreeMap obj, String bp) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("id", obj.getId());
		node.put("pid", obj.getNodePid());
		node.put("name", obj.getName());
		node.put("nodeType", obj.getNodeType());
		if (obj.getIsParent() != null) {
			node.put("isParent", obj.getIsParent());
		}
		if (obj.getOpen() != null) {
			node.put("open", obj.getOpen());
		}
		if (obj.getIcon() != null) {
			node.put("icon", (bp == null ? "" : bp) + obj.getIcon());
		}
		return node;
	}
}
