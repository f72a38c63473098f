/**
 * A chat target that adds a block flag, toggled by Block.
 */
public class Contact extends ChatTarget {

	public boolean blocked;
}
