package bap.ct.businessconfig.domain.enums;

/** Platform stand-in: the control types of the platform's generated forms. */
public enum FormFieldType {
	text, date
}
