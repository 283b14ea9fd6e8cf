package bap.core.ct;

/** Platform stand-in: a where clause (with its leading " where ") and its positional parameters. */
public class WhereStatementWrapper {

	private final String statement;
	private final Object[] params;

	public WhereStatementWrapper(String statement, Object[] params) {
		this.statement = statement;
		this.params = params;
	}

	public String getStatement() {
		return statement;
	}

	public Object[] getParams() {
		return params;
	}
}
