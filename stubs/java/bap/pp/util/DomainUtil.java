package bap.pp.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;

/** Platform stand-in: copies between form objects and entities. */
public class DomainUtil {

	/** Copies each property that the form has a value for (not null) onto the entity, where the entity can take it. */
	public static void setFormObjToEntityObj(Object form, Object entity) {
		for (PropertyDescriptor target : BeanUtils.getPropertyDescriptors(entity.getClass())) {
			Method setter = target.getWriteMethod();
			PropertyDescriptor source = BeanUtils.getPropertyDescriptor(form.getClass(), target.getName());
			Method getter = source == null ? null : source.getReadMethod();
			if (setter == null || getter == null
					|| !ClassUtils.isAssignable(setter.getParameterTypes()[0], getter.getReturnType())) {
				continue;
			}
			try {
				Object value = getter.invoke(form);
				if (value != null) {
					setter.invoke(entity, value);
				}
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot copy property " + target.getName(), e);
			}
		}
	}
}
