/**
 * Pairs an attribute name with its value; the constructor sets both once, and they are only read
 * afterwards.
 */
public class Record {

	private String attribute;
	private String value;

	public Record(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}

}
