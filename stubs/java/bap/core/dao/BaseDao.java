package bap.core.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Platform stand-in: the host's generic DAO. Runs the HQL and SQL it is given through Hibernate, in the caller's
 * transaction. Callers write JDBC-style "?" parameters; they are numbered ?1..?n before Hibernate sees them.
 */
@Repository
@SuppressWarnings({"unchecked", "rawtypes"})
public class BaseDao {

	@Autowired
	private SessionFactory sessionFactory;

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public <T> T get(Class<T> clazz, Serializable id) {
		return id == null ? null : getSession().get(clazz, id);
	}

	public <T> T load(Class<T> clazz, Serializable id) {
		return getSession().load(clazz, id);
	}

	public Serializable save(Object entity) {
		return getSession().save(entity);
	}

	public void update(Object entity) {
		getSession().update(entity);
	}

	public void saveOrUpdate(Object entity) {
		getSession().saveOrUpdate(entity);
	}

	public void delete(Class<?> clazz, Serializable[] ids) {
		for (Serializable id : ids) {
			Object entity = getSession().get(clazz, id);
			if (entity != null) {
				getSession().delete(entity);
			}
		}
	}

	public <T> List<T> findByHql(String hql, Object... params) {
		return hql(hql, params).list();
	}

	public <T> List<T> pageByHql(String hql, int page, int pageSize, Object... params) {
		return hql(hql, params).setFirstResult((Math.max(page, 1) - 1) * pageSize).setMaxResults(pageSize).list();
	}

	public int getCountByHql(String hql, Object... params) {
		Object count = hql(hql, params).uniqueResult();
		return count == null ? 0 : ((Number) count).intValue();
	}

	/** Each row of a select as a map from the column's position ("0", "1", ...) to its value. */
	public List<Map<String, Object>> findByHql2Map(String hql, Object... params) {
		List<Map<String, Object>> rows = new java.util.ArrayList<>();
		for (Object row : hql(hql, params).list()) {
			Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] {row};
			Map<String, Object> map = new java.util.LinkedHashMap<>();
			for (int i = 0; i < values.length; i++) {
				map.put(String.valueOf(i), values[i]);
			}
			rows.add(map);
		}
		return rows;
	}

	public <T> T getUniqueResultByHql(String hql, Object... params) {
		List<T> list = hql(hql, params).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T getUniquePropertyByHql(String hql, Object... params) {
		return getUniqueResultByHql(hql, params);
	}

	public <T> T getUniqueByPk(Class<T> clazz, String property, Object value) {
		return getUniqueResultByHql("from " + clazz.getName() + " where " + property + " = ?", value);
	}

	public int execNoResultHql(String hql, Object... params) {
		return hql(hql, params).executeUpdate();
	}

	public <T> List<T> findBySql(String sql, Object... params) {
		return sql(sql, params).list();
	}

	public List<Map<String, Object>> findBySql2Map(String sql, Object... params) {
		return sql(sql, params).setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list();
	}

	public <T> T getUniqueResultBySql(String sql, Object... params) {
		List<T> list = sql(sql, params).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	public int getCountBySql(String sql, Object... params) {
		Object count = sql(sql, params).uniqueResult();
		return count == null ? 0 : ((Number) count).intValue();
	}

	public int execNoResultSql(String sql, Object... params) {
		return sql(sql, params).executeUpdate();
	}

	private Query hql(String hql, Object[] params) {
		return bind(getSession().createQuery(number(hql)), params);
	}

	private NativeQuery sql(String sql, Object[] params) {
		return (NativeQuery) bind(getSession().createNativeQuery(number(sql)), params);
	}

	private static Query bind(Query query, Object[] params) {
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}

	/** Numbers each JDBC-style "?" outside quoted literals: "a = ? and b = ?" gives "a = ?1 and b = ?2". */
	static String number(String query) {
		StringBuilder sb = new StringBuilder();
		char quote = 0;
		int n = 0;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			sb.append(c);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '?' && (i + 1 >= query.length() || !Character.isDigit(query.charAt(i + 1)))) {
				sb.append(++n);
			}
		}
		return sb.toString();
	}
}
