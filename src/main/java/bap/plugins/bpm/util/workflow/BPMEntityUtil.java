/*
 * Moves data between business entity objects, maps and HTTP request parameters by reflection. The
 * getBusEntityMap overloads read the fields declared by an entity's runtime class into a map. The
 * businessKey overload can also call a class and method named in a companion "<field>_method"
 * field, and replaces a related object with its first BPMColumnViewField-annotated field. The
 * copyObjValue overloads walk the source class hierarchy and copy properties with
 * commons-beanutils. requestParametersToObject converts matching request parameters to field types
 * and sets them on the target; the other helpers find, read, and write single fields.
 */
package bap.plugins.bpm.util.workflow;

import bap.core.domain.Idable;
import bap.core.logger.LoggerBox;
import bap.plugins.bpm.core.domain.annotation.BPMColumnViewField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.activiti.engine.impl.util.ReflectUtil;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.MethodUtils;

/**
 * 支持业务实体类型与Map类型转换
 *
 */
public class BPMEntityUtil {
	
	/**
	 * The argument must implement Idable; anything else throws ClassCastException.
	 */
	public static String getId(Object obj) {
		return ((Idable) obj).getId();
	}
	
	
	/**
	 * 获取实体字段数据
	 * @param busEntity
	 * @return
	 */
	public static Map<String,Object> getBusEntityMap(Object busEntity){
		// Only fields declared by the runtime class itself are read, static ones included. A field
		// whose read throws is logged and left out of the map, while the others are still added.
		// Null values are stored as null.
		Map<String,Object> variables =new HashMap<>();
		Class<? extends Object> clazz = busEntity.getClass();
		List<Field> allFields = getAllFields(clazz);
		for (Field field : allFields) {
			try {
				field.setAccessible(true);
				variables.put(field.getName(), field.get(busEntity));				
			} catch (Exception e) {
				LoggerBox.EXCEPTION_LOGGER.record("\u83b7\u53d6\u5b9e\u4f53\u6570\u636e\u5931\u8d25",e);
			}
		}
		return variables;
	}
	
	 /**
	 * 流程实例全字段map数据获取
	 * @param busEntity
	 * @param businessKey
	 * @return
	 */
	public static Map<String,Object> getBusEntityMap(Object busEntity,String businessKey){
		// 流程实例全字段map数据
		Map<String, Object> variables = new HashMap<>();
		// 获取实体类型
		Class<? extends Object> clazz = (Class<? extends Object>) busEntity.getClass();
		// 获取实体字段
		List<Field> allFields = getAllFields(clazz);
		// 循环遍历获取字段数据
		for (Field field : allFields) {
			// columnValue starts as an empty string, so a failure inside the inner try still
			// stores "" for this field. A failure in ReflectUtil.loadClass is outside that try, so
			// it reaches the outer catch and the field is omitted.
			try {
				field.setAccessible(true);
				Object columnValue="";
		         //判断实体是否配置了该字段的取值方法
		         if(haveField(busEntity, field.getName()+"_method")){
		        	 //从“字段名_method”属性中获取取值的类和方法（格式：类名,方法名）
		        	 String getColumnValueClassMethodStr=String.valueOf(BPMEntityUtil.getColumnValue(busEntity, field.getName()+"_method"));
		        	 //加载该方法的类
		        	 Class<?> classes = ReflectUtil.loadClass(getColumnValueClassMethodStr.split(",")[0]);
		        	 // The "_method" value is split on commas: "a.b.Loader,findName" loads
		        	 // a.b.Loader and calls its public findName(String) with businessKey, on a
		        	 // fresh instance made with the no-arg constructor.
		        	 try {
		        		 //获取该类以String为参数的方法
		        		 Method method= classes.getMethod(getColumnValueClassMethodStr.split(",")[1],String.class);
		        		 //以businessKey调用取值方法
						 columnValue=method.invoke(classes.newInstance(), businessKey);
						 //取值方法无值时再取实体中该字段的值
						 if(columnValue==null){
							 // If the computed value is null, the entity's own value is used,
							 // through getColumnValue, so a getter fallback also applies.
							 columnValue=BPMEntityUtil.getColumnValue(busEntity, field.getName());
						 }
					} catch (Exception e) {
						LoggerBox.EXCEPTION_LOGGER.record("\u53d6\u503c\u5931\u8d25",e);
					}
				}else{
					// 根据字段设置map数据
					columnValue = field.get(busEntity);
					// For a non-null value, the fields declared by the value's class are scanned.
					// A String or Integer has no annotated field, so it is kept as is. A related
					// entity is replaced by its annotated field's value, which may be null.
					if(null != columnValue){
						// 获取关联对象类型
						Class<? extends Object> ownerclazz = (Class<? extends Object>) columnValue.getClass();
						// 获取实体字段
						List<Field> allownerFields = getAllFields(ownerclazz);
						// 取第一个带BPMColumnViewField注解的字段值作为显示值
						f: for (Field ownerfield : allownerFields) {
							BPMColumnViewField ownerannotation = ownerfield.getAnnotation(BPMColumnViewField.class);
							
							if(ownerannotation != null) {
								try {
									ownerfield.setAccessible(true);
									Object ownervalue = BPMEntityUtil.getColumnValue(columnValue, ownerfield.getName());
									columnValue = ownervalue;
								} catch (Exception e) {
									LoggerBox.EXCEPTION_LOGGER.record("\u53d6\u503c\u5931\u8d25",e);
								}
								// The scan stops at the first annotated field even if reading it
								// failed. In that case columnValue is still the related object
								// itself.
								break f;
							}
						}
					}else{
						// A null field value is stored as an empty string on this path.
						columnValue="";
					}
				}
				// 赋值
				variables.put(field.getName(), columnValue);
			} catch (Exception e) {
				LoggerBox.EXCEPTION_LOGGER.record("\u83b7\u53d6\u5b9e\u4f53\u6570\u636e\u5931\u8d25",e);
			}
		}
		return variables;
	}
	
	
	
	/**
	 * 字段赋值
	 * @param object
	 * @param setAttribute
	 * @param value
	 */
	public static void setColumnValue(Object object,Object setAttribute,Object value) {
		// The setter name comes from capitalising the first letter, so "status" becomes
		// "setStatus". The parameter type must equal the field's declared type. An empty name
		// throws here, before the try. A missing field makes attribute_Field null, which fails
		// inside the try and is logged.
		String setAttribute_Temp = setAttribute.toString();
		setAttribute_Temp=setAttribute_Temp.substring(0, 1).toUpperCase()+setAttribute_Temp.substring(1);
        String method_setName="set"+setAttribute_Temp;
        try {
    		Class<?> clazz = object.getClass();
    		Field attribute_Field=ReflectUtil.getField(setAttribute.toString(),clazz);
    		Method method=clazz.getMethod(method_setName,attribute_Field.getType());
			method.invoke(object,value);
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("\u5b57\u6bb5\u8d4b\u503c\u5931\u8d25",e);
		} 
	}
	
	
	/**
	 * 字段查询
	 * @param object
	 * @param getAttribute
	 * @return
	 */
	public static Boolean haveField(Object object,Object getAttribute) {
		// The result is false only when ReflectUtil.getField returns null for the name.
		Boolean getBoolean=true;
		Class<?> clazz = object.getClass();
		Field haveField=ReflectUtil.getField(getAttribute.toString(),clazz);
		if(haveField==null) {
			getBoolean=false;
		}
		return getBoolean;
		
	}
	
	/**
	 * 字段获取
	 * @param object
	 * @param getAttribute
	 * @return
	 */
	public static Object getFieldValue(Object object,Object getAttribute) {
		// A null result means the field is absent, its read failed, or it holds null. Callers
		// cannot tell these apart.
		Object getObject=null;
		Class<?> clazz = object.getClass();
		Field field=ReflectUtil.getField(getAttribute.toString(),clazz);
		/**
		 * 判断该实体是否有该字段
		 */
		if(field!=null) {
			field.setAccessible(true);
			try {
				getObject=field.get(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getObject;
	}
	
	
	/**
	 * 字段取值
	 * @param object
	 * @param getAttribute
	 */
	public static Object getColumnValue(Object object,Object getAttribute) {
		/**
		 * 判断该实体是否有该字段
		 */
		if(!haveField(object,getAttribute)) {
			return null;
		}
		/**
		 * 如果有该字段且能直接取到，则直接返回
		 */
		Object getObject=getFieldValue(object,getAttribute);
		// If the direct read gives null, a public no-arg getter is tried: "status" leads to
		// getStatus(). This lets a getter compute a value the raw field lacks.
		if(getObject!=null) {
			return getObject;
		}
        String get_Attribute_Temp = getAttribute.toString();
        get_Attribute_Temp=get_Attribute_Temp.substring(0, 1).toUpperCase()+get_Attribute_Temp.substring(1);
        String method_getName="get"+get_Attribute_Temp;
        try {
        	Class<?> clazz = object.getClass();
    		Method method=clazz.getMethod(method_getName);
			Object get_Object=method.invoke(object);
			return get_Object;
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("\u5b57\u6bb5\u503c\u83b7\u53d6\u5931\u8d25",e);
		} 
        // A getter that is missing or throws is logged, and the result is null.
        return null;
	}
	
	
	
	// 获取对象属性为日期类型的字段名称（包括父类的）
		public static List<String> getDateColumns(List<String> list, Class<?> cls){
			// Only fields whose type is exactly java.util.Date are matched, so subclasses such as
			// java.sql.Timestamp are not. Names are appended to the caller's list, walking
			// superclasses up to Object.
			Field[] fs = cls.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				fs[i].setAccessible(true);
				if (fs[i].getType() == Date.class) {
					list.add(fs[i].getName());
				}

			}
			if(cls.getSuperclass() != null){
				list = getDateColumns(list,cls.getSuperclass());
			}
			return list;
		}
		
		/**
		 * 获取该类自身声明的所有Field（不含父类）
		 * @param cls
		 * @return
		 */
		@SuppressWarnings("unchecked")
		public static List<Field> getAllFields(Class<?> cls){
			// Unlike getAllFieldsName, there is no superclass recursion here. Inherited fields
			// therefore never reach getBusEntityMap.
			List<Field> field = new ArrayList();
			field = getAllFieldsFun(field,cls);
			return field;
		}
		
		/**
		 * getAllFields方法的辅助方法，将该类声明的Field加入列表
		 * @param field
		 * @param cls
		 * @return
		 */
		private static List<Field> getAllFieldsFun(List<Field> field,Class<?> cls){
			Field[] fs = cls.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				fs[i].setAccessible(true);
				field.add(fs[i]);

			}
			return field;
		}
		
		
		/**
		 * 获取所有的FieldsName（包括父类的）
		 * @param cls
		 * @return
		 */
		@SuppressWarnings("unchecked")
		public static List<String> getAllFieldsName(Class<?> cls){
			List<String> FieldsName = new ArrayList();
			FieldsName = getAllFieldsNameFun(FieldsName,cls);
			return FieldsName;
			
			
		}
		
		/**
		 * getAllFieldsName方法的递归调用，获取父类的FieldsName
		 * @param fieldsName
		 * @param cls
		 * @return
		 */
		private static List<String> getAllFieldsNameFun(List<String> fieldsName,Class<?> cls){
			// Recursion runs until getSuperclass() returns null, that is, past Object. A field
			// shadowed in a subclass appears once per declaring class.
			Field[] fs = cls.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				fs[i].setAccessible(true);
				fieldsName.add(fs[i].getName());

			}
			if(cls.getSuperclass() != null){
				fieldsName = getAllFieldsNameFun(fieldsName,cls.getSuperclass());
			}
			return fieldsName;
		}
		
		
		
		
		
		/**
		 * 对象赋值
		 * @param vo
		 * @param target
		 * @param cls
		 * @param not_copy
		 * @param isCopyNull
		 */
		private static void copyObjectValue(Object vo,Object target,Class<?> cls,String not_copy,boolean isCopyNull) {
			int flag = 0;
			// Wrapping the list in commas makes matches exact. With not_copy "code", field
			// "codeType" tests ",codeType," against ",code," and is still copied.
			if(StringUtils.isNotBlank(not_copy)) not_copy = ","+not_copy+",";
			try {
				String sname = "";
				Field fields[] = cls.getDeclaredFields();
				for(int i=0;i<fields.length;i++) {
					sname = fields[i].getName();
					// A field named id, in any letter case, is never copied, so the target keeps
					// its own identifier.
					if(sname.toLowerCase().equals("id")) continue ;
					if(StringUtils.isNotBlank(not_copy) && not_copy.indexOf(","+sname+",") != -1) continue;
					// Class.toString() gives "int" for primitives and "interface ..." for
					// interfaces, so those and String go through BeanUtils string conversion.
					// Other classes, such as Integer, Date or entities, are copied as the getter's
					// object.
					if(!fields[i].getType().toString().startsWith("class") || fields[i].getType().equals(String.class)) {
						try {
							// With isCopyNull false, a null source property leaves the target's
							// value untouched. This check exists only in this branch; the object
							// branch copies nulls too.
							if(isCopyNull || BeanUtils.getProperty(vo, sname) != null)
							BeanUtils.setProperty(target, sname, BeanUtils.getProperty(vo, sname));
						}catch(Exception ne) {
							// A field that cannot be read or written is skipped, and copying
							// continues with the next field.
							flag = 1;
						}
					}else {
						try {
							BeanUtils.setProperty(target, sname, MethodUtils.invokeMethod(vo, "get"+sname.substring(0,1).toUpperCase()+sname.substring(1), null));
						}catch(Exception ne) {
							flag = 1;
						}
					}
				}
			}catch(Exception e) {
				flag = 1;
				e.printStackTrace();
			}
			if(flag == 1) {
				flag = 0;
				System.gc();
			}
		}
		
		/**
	 * 赋值实体对象
	 * @param vo
	 * @param target
	 */
	public static void copyObjValue(Object vo,Object target) {
		// Each level from the runtime class up to, but not including, Object has its declared
		// fields copied. The target needs matching properties. The overloads differ only in the
		// not_copy and isCopyNull they pass.
		Class<?> cls = vo.getClass();
		for(;!cls.equals(Object.class);) {
			copyObjectValue(vo,target,cls,null,false);
			cls = cls.getSuperclass();
		}
	}
	/**
	 * 赋值实体对象
	 * @param vo
	 * @param target
	 * @param isCopyNull 是否复制null值
	 */
	public static void copyObjValue(Object vo,Object target,boolean isCopyNull) {
		Class<?> cls = vo.getClass();
		for(;!cls.equals(Object.class);) {
			copyObjectValue(vo,target,cls,null,isCopyNull);
			cls = cls.getSuperclass();
		}
	}
	/**
	 * 赋值实体对象
	 * @param vo
	 * @param target
	 * @param not_copy 不复制的值
	 */
	public static void copyObjValue(Object vo,Object target,String not_copy) {
		Class<?> cls = vo.getClass();
		for(;!cls.equals(Object.class);) {
			copyObjectValue(vo,target,cls,not_copy,false);
			cls = cls.getSuperclass();
		}
	}
	/**
	 * 赋值实体对象
	 * @param vo
	 * @param target
	 * @param not_copy 不复制的值
	 * @param isCopyNull 是否复制null值
	 */
	public static void copyObjValue(Object vo,Object target,String not_copy,boolean isCopyNull) {
		Class<?> cls = vo.getClass();
		for(;!cls.equals(Object.class);) {
			copyObjectValue(vo,target,cls,not_copy,isCopyNull);
			cls = cls.getSuperclass();
		}
	}
		
		
	
	/**
	 * 对象赋值
	 * @param request
	 * @param object
	 * @param clazz
	 * @return
	 */
	public static List<Object> requestParametersToObject(HttpServletRequest request,Object object,Class<?> clazz) {
		// The result has two entries: index 0 is the same object instance, now modified, and index
		// 1 is the map of parameter values.
		List<Object> returnobject = new ArrayList<Object>();
		// 流程实例全字段map数据
		Map<String, Object> variables =new HashMap<>();
		//获取该实体的字段名称（包括父类的）
		List<String> fs = getAllFieldsName(clazz);
		Map parameterMap = request.getParameterMap();
		Enumeration enu = request.getParameterNames();
        while (enu.hasMoreElements()) {
            String paraName = (String) enu.nextElement();
            System.out.println(paraName + ": " + request.getParameter(paraName));
        }
        // ConvertUtils.register changes the shared BeanUtils converter registry, so later Date
        // conversions elsewhere use these patterns too. Patterns are tried in order, and a
        // day-only value matches the last one.
        DateConverter dateConverter = new DateConverter();
        dateConverter.setPatterns(new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"});
        ConvertUtils.register(dateConverter, Date.class);
		Iterator iter = parameterMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String paramName =entry.getKey().toString();
			//页面属性键值对
			Object valuesObj = request.getParameter(paramName);
			//如果该页面属性键值对为实体字段,且有值，则对其进行赋值
			if(fs.contains(paramName)&&(valuesObj != null&&!"".equals(valuesObj))){
				//按字段类型转换(日期、数字、布尔、枚举等)
				Class fieldType = ReflectUtil.getField(paramName,clazz).getType();
				// Enums are resolved by exact constant name, so "ACTIVE" gives the constant
				// ACTIVE. An unknown name throws IllegalArgumentException, which this method does
				// not catch. The map stores the converted value.
				valuesObj = fieldType.isEnum() ? Enum.valueOf(fieldType, valuesObj.toString()) : ConvertUtils.convert(valuesObj,fieldType);
				setColumnValue(object,paramName,valuesObj);
				variables.put(paramName, valuesObj);
				System.out.println(entry.getKey() + "----" + entry.getValue());
			}else{
				//其余有值的键值对存入集合
				if(valuesObj != null&&!"".equals(valuesObj)){
					// Parameters that are not fields are kept as their raw string values.
					variables.put(paramName, valuesObj);
				}
			}
		}
		returnobject.add(object);
		returnobject.add(variables);
		return returnobject;
		
		
	}
		
}
