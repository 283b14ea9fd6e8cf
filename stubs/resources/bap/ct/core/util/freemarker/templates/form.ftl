<#-- Platform stand-in: the platform's form template (form.ftl), in its plainest working form: one fieldset per business entity, one labelled control per field, named by the field's name. -->
<#outputformat "HTML">
<#list entityList as entity>
<fieldset data-bus-entity-id="${entity.busEntityID}">
<legend>${entity.busEntityName!}</legend>
<#list entity.field_showList as field>
<#assign ctrl = field.ctrlType.name()>
<div class="col-${field.colValue}">
<#if ctrl == "HIDDEN">
<input type="hidden" name="${field.name}">
<#else>
<label>${field.description!}</label>
<#if ctrl == "TEXTAREA" || ctrl == "DICTS">
<textarea name="${field.name}"></textarea>
<#elseif ctrl == "SELECT" || ctrl == "DICT">
<select name="${field.name}"><#list field.options as key, value><option value="${key}">${value}</option></#list></select>
<#elseif ctrl == "RADIO" || ctrl == "RADIOSCHECK" || ctrl == "CHECKBOX">
<#list field.options as key, value><label><input type="${(ctrl == "CHECKBOX")?then("checkbox", "radio")}" name="${field.name}" value="${key}">${value}</label></#list>
<#elseif ctrl == "UPLOAD">
<input type="file" name="${field.name}">
<#elseif ctrl == "DATE" || ctrl == "CURDATE">
<input type="text" name="${field.name}" data-date-pattern="${field.audDatePattern}"<#if field.minDateField??> data-min-field="${field.minDateField}"</#if><#if field.maxDateField??> data-max-field="${field.maxDateField}"</#if>>
<#else>
<input type="text" name="${field.name}">
</#if>
</#if>
</div>
</#list>
</fieldset>
</#list>
</#outputformat>
