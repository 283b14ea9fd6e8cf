package bap.plugins.bpm.core.domain.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 
 *  -----------------------------------------------------------------------------------------
 *	   标记属性为列表视图字段（用于列表列的注入）<br>
 *     用于Domain和ActVOBase子类
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface BPMColumnViewField {

}
