/*
 * Describes a slice of an array by its backing array, start offset and element count.
 */
package unnamed;

public interface BlockOwner {

	public int getType();

	/**
	 * The heap's shared array, or a standalone array when XBufHeap cannot place the block.
	 */
	public Object getData();

	public void setData(Object data);

	public int getOffset();

	public void setOffset(int offset);

	public int getSize();

	public void setSize(int size);
}
