/*
 * Contract for objects whose name and description can be read and replaced.
 */
package cti.turboview.data;

public interface INameable {

	public String getName();
	public String getDescription();
	
	public void setName(String name);
	public void setDescription(String description);
	
}
