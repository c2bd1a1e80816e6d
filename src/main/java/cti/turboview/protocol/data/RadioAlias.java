package cti.turboview.protocol.data;

/** Part of the gateway settings; the client reads none of its content. */
public class RadioAlias {
	public RadioAlias() { }
}
