/*
 * Creates and alters the database table that stores one business entity's dynamic form data,
 * writing DDL in the dialect picked by the configured JDBC driver class name (SQL Server, Oracle
 * or MySQL). Each entry of the JSON array becomes one column, typed by fieldSQL_MsSql,
 * fieldSQL_Oracle or fieldSQL_Mysql. The column name actually used is written back to the matching
 * BusField row through baseDao. Table and column names pass checkIdentifier and quoted values pass
 * escapeSql before being joined into SQL. MySQL takes column comments inline, while Oracle and SQL
 * Server get them from a batch of statements run after the table DDL.
 */
package bap.plugins.bpm.businessentity.service;

import bap.core.config.util.persistence.DataBaseInfo;
import bap.core.service.BaseService;
import bap.plugins.bpm.businessentity.domain.BusField;
import bap.plugins.bpm.businessentity.domain.enums.FieldDataType;
import bap.plugins.bpm.core.singleton.BPSingleton;
import bap.util.StringUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 动态表单的sql创建和修改
 * 
 */
@Service
public class BusEntitytTableService extends BaseService {

	/**
	 * The driver class name chooses the SQL dialect; in createBPMTable a driver matching none of
	 * the three names executes no SQL at all.
	 */
	@Autowired
	private DataBaseInfo dataBaseInfo;

	/**
	 * 创建BPM动态表
	 * 
	 * @param tableName
	 *            数据库表名称
	 * @param jsonArray
	 *            jsonArray数据项参数
	 */
	public void createBPMTable(String tableName, String busEntityID,
			JSONArray jsonArray) {
		// The table name is joined straight into every statement below, so it is validated before
		// any SQL is built or any BusField row is touched.
		checkIdentifier(tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(tableName).append(" (");
		JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
		// Numbering starts at 0 here but at 1 in updateBPMTable; a first field named "12" becomes
		// column "field0_12".
		Integer fieldIndex = 0;
		if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo
				.getDBDriver())) {
			// sqlServer

			String[] sqlComment = new String[jsonArray.length()];
			sql.append("ID VARCHAR(32) PRIMARY KEY NOT NULL,");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String fieldName = checkIdentifier(jsonObject.getString("fieldName"));
				String name = escapeSql(jsonObject.getString("name"));

				// 字段名不能为int型
				String fieldString = getFieldString(fieldName,
						fieldIndex++);

				// === 维护bus_field中的column_name
				String busFieldID = jsonObject.getString("busFieldID");
				// The BusField row is updated for each field before the CREATE TABLE runs, so
				// column_name is already set even if the later DDL fails.
				BusField busField = (BusField) baseDao.get(BusField.class, busFieldID);
				busField.setColumnName(fieldString);
				baseDao.update(busField);
				// ====

				sql.append(fieldString);
				sql.append(" ").append(fieldSQL_MsSql(jsonObject)).append(",");

				// mssql添加字段注释
				sqlComment[i] = "EXEC sys.sp_addextendedproperty" + " @name="
						+ "N'MS_Description'," + " @value=N'" + name + "',"
						+ " @level0type=N'SCHEMA',"
						+ " @level0name=N'dbo',"
						+ " @level1type=N'TABLE',"
						+ " @level1name=N'"
						+ tableName
						+ "',"
						+ " @level2type=N'COLUMN'," + " @level2name=N'"
						+ fieldString + "'";
			}
			// The business entity id goes into a quoted DEFAULT literal, so its single quotes are
			// doubled.
			sql.append("busEntityID NVARCHAR(32) DEFAULT '" + escapeSql(busEntityID)
					+ "' NOT NULL,");
			sql.append("CREATEUSER NVARCHAR(32),");// 创建人
			sql.append("CREATETIME NVARCHAR(20),");// 创建时间
			sql.append("UPDATEUSER NVARCHAR(32),");// 更新人
			// The last column has no trailing comma, so the closing parenthesis can follow
			// directly.
			sql.append("UPDATETIME NVARCHAR(20)");// 更新时间
			sql.append(");");
			
			// The foreign key is added by a separate ALTER, and the comment batch runs after it,
			// because both need the table to exist.
			jdbcTemplate.update(sql.toString());
			jdbcTemplate
					.update("alter table "
							+ tableName
							+ " add foreign key (busEntityID) references bpm_bus_entity(id)");
			
			jdbcTemplate.batchUpdate(sqlComment);
		} else if ("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo
				.getDBDriver())) {

			// oracle
			String[] sqlComment = new String[jsonArray.length()];
			sql.append("ID VARCHAR(32) PRIMARY KEY NOT NULL,");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String fieldName = checkIdentifier(jsonObject.getString("fieldName"));
				String name = escapeSql(jsonObject.getString("name"));

				// 字段名不能为int型
				String fieldString = getFieldString(fieldName,
						fieldIndex++);

				// === 维护bus_field中的column_name
				String busFieldID = jsonObject.getString("busFieldID");
				BusField busField = (BusField) baseDao.get(BusField.class, busFieldID);
				busField.setColumnName(fieldString);
				baseDao.update(busField);
				// ====

				sql.append(fieldString);
				sql.append(" ").append(fieldSQL_Oracle(jsonObject)).append(",");

				// oracle添加字段注释
				sqlComment[i] = " comment on column " + tableName + "."
						+ fieldString + " is '" + name + "'";
			}
			// Oracle declares the foreign key inline on the column, so no separate ALTER is
			// needed.
			sql.append("busEntityID VARCHAR2(32) DEFAULT '" + escapeSql(busEntityID)
					+ "' NOT NULL REFERENCES bpm_bus_entity(id),");
			sql.append("CREATEUSER VARCHAR2(32),");// 创建人
			sql.append("CREATETIME VARCHAR2(20),");// 创建时间
			sql.append("UPDATEUSER VARCHAR2(32),");// 更新人
			sql.append("UPDATETIME VARCHAR2(20)");// 更新时间
			sql.append(")");
			jdbcTemplate.update(sql.toString());
			jdbcTemplate.batchUpdate(sqlComment);
		}
		// mysql
		else if ("com.mysql.jdbc.Driver"
				.equals(dataBaseInfo.getDBDriver())) {

			// MySQL takes column comments inline, so this branch builds no comment batch.
			sql.append("ID VARCHAR(32) NOT NULL COMMENT '标识列',");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String fieldName = checkIdentifier(jsonObject.getString("fieldName"));
				String name = escapeSql(jsonObject.getString("name"));

				// 字段名不能为int型
				String fieldString = getFieldString(fieldName,
						fieldIndex++);

				// === 维护bus_field中的column_name
				String busFieldID = jsonObject.getString("busFieldID");
				BusField busField = (BusField) baseDao.get(BusField.class, busFieldID);
				busField.setColumnName(fieldString);
				baseDao.update(busField);
				// ====
				sql.append(fieldString);
				sql.append(" ").append(fieldSQL_Mysql(jsonObject))
						.append(" COMMENT ").append("'" + name + "'")
						.append(",");
			}
			sql.append("busEntityID VARCHAR(32) DEFAULT '" + escapeSql(busEntityID)
					+ "' NOT NULL COMMENT '所属业务实体',");
			sql.append("CREATEUSER VARCHAR(32) DEFAULT NULL COMMENT '创建人',");// 创建人
			sql.append("CREATETIME VARCHAR(20) DEFAULT NULL COMMENT '创建时间',");// 创建时间
			sql.append("UPDATEUSER VARCHAR(32) DEFAULT NULL COMMENT '更新人',");// 更新人
			sql.append("UPDATETIME VARCHAR(20) DEFAULT NULL COMMENT '更新时间',");// 更新时间
			// The key constraints come last in the column list; ON DELETE CASCADE removes this
			// table's rows when the owning bpm_bus_entity row is deleted.
			sql.append("PRIMARY KEY (ID),");
			sql.append("FOREIGN KEY(busEntityID) REFERENCES "
					+ " bpm_bus_entity(id) ON DELETE CASCADE");
			// InnoDB is the MySQL engine that enforces the foreign key declared above.
			sql.append(") ENGINE=InnoDB;");

			jdbcTemplate.update(sql.toString());
		}
	}

	/**
	 * 转义sql字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a '...' literal, e.g. O'Neil
		// becomes O''Neil; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 校验表名、字段名只包含标识符字符
	 * 
	 * @param identifier
	 * @return
	 */
	private String checkIdentifier(String identifier) {
		// Null or empty names are rejected before the character loop.
		if (identifier == null || identifier.isEmpty()) {
			throw new IllegalArgumentException("Invalid identifier: " + identifier);
		}
		for (int i = 0; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			// Character.isLetterOrDigit accepts Unicode letters as well as ASCII, so Chinese names
			// pass, but spaces, quotes, dots and hyphens throw. The name is returned unchanged so
			// calls can be chained.
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
				throw new IllegalArgumentException("Invalid identifier: " + identifier);
			}
		}
		return identifier;
	}

	/**
	 * <pre>
	 * 字段名不能为int型
	 * </pre>
	 * 
	 * @param fieldName
	 * @param index
	 * @return
	 */
	private String getFieldString(String fieldName, Integer index) {
		String fieldString = "";
		// Matches an optional sign followed by digits only, e.g. "42" or "-5", but not "a1".
		Pattern intPattern = Pattern.compile("^[-\\+]?[\\d]*$"); // 预编译
		Matcher matcher = intPattern.matcher(fieldName);
		boolean isInteger = matcher.matches(); // 查看是否是整数
		if (isInteger) {
			// With index 3, fieldName "42" becomes "field3_42"; a non-numeric name is returned as
			// it is.
			fieldString = "field" + index + "_" + fieldName;
		} else {
			fieldString = fieldName;
		}
		return fieldString;
	}

	/**
	 * sql字段拼装
	 * 
	 * @param jsonObject
	 * @return
	 */
	private String fieldSQL_MsSql(JSONObject jsonObject) {
		String fieldDataType = jsonObject.getString("fieldDataType");
		// A blank length falls back to 255; a non-numeric length makes Integer.parseInt below
		// throw NumberFormatException.
		String length = StringUtil.isEmpty(jsonObject
				.getString("length")) ? "255" : jsonObject
				.getString("length");
		String defaultVal = StringUtil.isEmpty(jsonObject
				.getString("defaultVal")) ? "" : escapeSql(jsonObject.getString(
				"defaultVal"));

		// 实际长度大于length则length
		length = defaultVal.length() >= Integer.parseInt(length) ? String
				.valueOf(defaultVal.length() < 255 ? 255 : defaultVal
						.length()) : length;
		// Reads isRequired as a boolean to choose NOT NULL or NULL.
		String isNull = jsonObject.getBoolean("isRequired") ? " NOT NULL"
				: " NULL";

		String fieldSql = null;
		if (fieldDataType.equalsIgnoreCase(FieldDataType.LOB.name())) {
			fieldSql = " NTEXT " + " DEFAULT '" + defaultVal + "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.STRING.name())) {
			fieldSql = " NVARCHAR(" + length + ")  DEFAULT '" + defaultVal
					+ "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.INT.name())) {
			// INT columns default to 0 when no default is given.
			defaultVal = StringUtil.isEmpty(defaultVal) ? "0" : defaultVal;
			fieldSql = " INT DEFAULT '" + defaultVal + "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.DATE.name())) {
			// DATE columns get no DEFAULT clause; a type matching none of these branches leaves
			// the result null.
			fieldSql = " DATETIME " + isNull;
		}
		return fieldSql;
	}

	/**
	 * sql字段拼装
	 * 
	 * @param jsonObject
	 * @return
	 */
	private String fieldSQL_Oracle(JSONObject jsonObject) {
		String fieldDataType = jsonObject.getString("fieldDataType");
		String length = StringUtil.isEmpty(jsonObject
				.getString("length")) ? "255" : jsonObject
				.getString("length");
		String defaultVal = StringUtil.isEmpty(jsonObject
				.getString("defaultVal")) ? "" : escapeSql(jsonObject.getString(
				"defaultVal"));

		// 实际长度大于length则length
		length = defaultVal.length() >= Integer.parseInt(length) ? String
				.valueOf(defaultVal.length() < 255 ? 255 : defaultVal
						.length()) : length;
		String isNull = jsonObject.getBoolean("isRequired") ? " NOT NULL"
				: " NULL";

		String fieldSql = null;
		if (fieldDataType.equalsIgnoreCase(FieldDataType.LOB.name())) {
			fieldSql = " CLOB " + " DEFAULT '" + defaultVal + "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.STRING.name())) {
			fieldSql = " VARCHAR2(" + length + ")  DEFAULT '" + defaultVal
					+ "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.INT.name())) {
			defaultVal = StringUtil.isEmpty(defaultVal) ? "0" : defaultVal;
			fieldSql = " INTEGER DEFAULT '" + defaultVal + "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.DATE.name())) {
			// TIMESTAMP(6) keeps fractional seconds to six digits.
			fieldSql = " TIMESTAMP(6) " + isNull;
		}
		return fieldSql;
	}

	/**
	 * mysql sql字段拼装
	 * 
	 * @param jsonObject
	 * @return
	 */
	private String fieldSQL_Mysql(JSONObject jsonObject) {
		String fieldDataType = jsonObject.getString("fieldDataType");
		String length = StringUtil.isEmpty(jsonObject
				.getString("length")) ? "255" : jsonObject
				.getString("length");
		String defaultVal = StringUtil.isEmpty(jsonObject
				.getString("defaultVal")) ? "" : escapeSql(jsonObject.getString(
				"defaultVal"));

		// 实际长度大于length则length
		length = defaultVal.length() >= Integer.parseInt(length) ? String
				.valueOf(defaultVal.length() < 255 ? 255 : defaultVal
						.length()) : length;
		String isNull = jsonObject.getBoolean("isRequired") ? " NOT NULL"
				: " NULL";

		String fieldSql = null;
		if (fieldDataType.equalsIgnoreCase(FieldDataType.LOB.name())) {
			// LOB maps to TEXT with neither a DEFAULT nor a NULL/NOT NULL clause, unlike the other
			// two dialects.
			fieldSql = " TEXT ";
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.STRING.name())) {
			fieldSql = " VARCHAR(" + length + ")  DEFAULT '" + defaultVal + "'"
					+ isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.INT.name())) {
			defaultVal = StringUtil.isEmpty(defaultVal) ? "0" : defaultVal;
			fieldSql = " INT DEFAULT '" + defaultVal + "'" + isNull;
		} else if (fieldDataType.equalsIgnoreCase(FieldDataType.DATE.name())) {
			fieldSql = " DATETIME " + isNull;
		}
		return fieldSql;
	}

	/**
	 * 更新动态表
	 * 
	 * @param tableName
	 *            数据库表名称
	 * @param jsonArray
	 *            jsonArray数据项参数
	 */
	public void updateBPMTable(String tableName, JSONArray jsonArray) {
		// 是否新的字段
		boolean haveOldField = true;
		checkIdentifier(tableName);
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName);
		JdbcTemplate jdbcTemplate = BPSingleton.getJdbcTemplateInstance();
		Integer fieldIndex = 1;
		String driver = null;
		if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(dataBaseInfo
				.getDBDriver())) {
			driver = "SQLServer";
		} else if ("oracle.jdbc.driver.OracleDriver".equals(dataBaseInfo
				.getDBDriver())) {
			driver = "Oracle";
		} else if ("com.mysql.jdbc.Driver".equals(dataBaseInfo
				.getDBDriver())) {
			driver = "Mysql";
		}
		// Sized for the worst case of every field being new; only the first commentIndex slots are
		// filled and sent.
		String[] sqlComment = new String[jsonArray.length() + 1];
		Integer commentIndex = 0;
		for (int j = 0; j < jsonArray.length(); j++) {
			JSONObject jsonObject = jsonArray.getJSONObject(j);
			String fieldName = checkIdentifier(jsonObject.getString("fieldName"));
			boolean isExists = true;
			// 字段名为int型时按已生成的列名(fieldN_字段名)判断
			String columnName = ((BusField) baseDao.get(BusField.class, jsonObject.getString("busFieldID"))).getColumnName();
			// Non-numeric names are probed as they are. For a numeric name, the stored column name
			// is used if it ends with "_" plus the field name; otherwise the name is guessed with
			// the current fieldIndex.
			String selectName = getFieldString(fieldName, 0).equals(fieldName) ? fieldName
					: columnName != null && columnName.endsWith("_" + fieldName) ? checkIdentifier(columnName) : getFieldString(fieldName, fieldIndex);
			// The column counts as present only if selecting it succeeds; any exception, whatever
			// its cause, is treated as a missing column.
			try {
				jdbcTemplate.queryForList("select " + selectName + " from "
						+ tableName);
			} catch (Exception e) {
				isExists = false;
			}
			if (!isExists) {
				String name = escapeSql(jsonObject.getString("name"));
				// 字段名不能为int型
				String fieldString = getFieldString(fieldName,
						fieldIndex++);

				// === 维护bus_field中的column_name
				String busFieldID = jsonObject.getString("busFieldID");
				BusField busField = (BusField) baseDao.get(BusField.class, busFieldID);
				busField.setColumnName(fieldString);
				baseDao.update(busField);
				// ====
				if ("Mysql".equals(driver)) {
					// MySQL repeats ADD COLUMN for every new column, with the clauses separated by
					// commas.
					sql.append(" ADD COLUMN ");
					sql.append(fieldString);
					sql.append(" ").append(fieldSQL_Mysql(jsonObject))
							.append(" COMMENT ").append("'" + name + "'")
							.append(",");
				} else if ("Oracle".equals(driver)) {
					// commentIndex is still 0 only for the first added column, so the " ADD ("
					// opener is written once. All Oracle columns share one parenthesized list,
					// closed after the loop.
					if (commentIndex == 0) {
						sql.append(" ADD (");
					}
					sql.append(fieldString);
					sql.append(" ").append(fieldSQL_Oracle(jsonObject))
							.append(",");
					// oracle添加字段注释
					sqlComment[commentIndex++] = " comment on column "
							+ tableName + "." + fieldString + " is '" + name
							+ "'";

				} else if ("SQLServer".equals(driver)) {
					// SQL Server writes ADD once, followed by a comma-separated list of columns.
					if (commentIndex == 0) {
						sql.append(" ADD ");
					}
					sql.append(fieldString);
					sql.append(" ").append(fieldSQL_MsSql(jsonObject))
							.append(",");
					// sqlServer添加字段注释
					sqlComment[commentIndex++] = "EXEC sys.sp_addextendedproperty"
							+ " @name="
							+ "N'MS_Description',"
							+ " @value=N'"
							+ name
							+ "',"
							+ " @level0type=N'SCHEMA',"
							+ " @level0name=N'dbo',"
							+ " @level1type=N'TABLE',"
							+ " @level1name=N'"
							+ tableName
							+ "',"
							+ " @level2type=N'COLUMN'," + " @level2name=N'"
							+ fieldString + "'";
				}
				haveOldField = false;
			}
		}
		if (!haveOldField) {
			// Removes the trailing comma left by the last column clause.
			sql = sql.deleteCharAt(sql.length() - 1);
			if ("Oracle".equals(driver)) {
				sql.append(")");
			}
			jdbcTemplate.update(sql.toString());
			// MySQL comments were already written inline with each column.
			if (!"Mysql".equals(driver)) {
				jdbcTemplate.batchUpdate(Arrays.copyOf(sqlComment, commentIndex));
			}
		}
	}
}
