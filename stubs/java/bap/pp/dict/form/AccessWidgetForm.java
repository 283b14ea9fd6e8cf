package bap.pp.dict.form;

import java.util.ArrayList;
import java.util.List;

/** Platform stand-in: what an owner may do with the widgets of a widget group. */
public class AccessWidgetForm {

	/** The ids of the widgets the owner may edit. */
	private final List<String> editIdList = new ArrayList<>();

	public List<String> getEditIdList() {
		return editIdList;
	}
}
