/*
 * Growable circular byte buffer. Readable bytes run from readPos to writePos, wrapping past the
 * array end, and equal positions mean empty, so write grows first to keep at least one byte free.
 * Writes never fail for lack of room: grow doubles the array and moves the data to start at index
 * 0. Reads copy bytes out and, unless peeking, advance readPos.
 */
package com.google.android.exoplayer3.media.encoder;

public class RingBuffer {
    //缓冲区
    private byte[] data;
    //缓冲区中读数据的开始位置
    private int readPos;
    //缓冲区中写数据的开始位置
    private int writePos;


    //构建一个容量为 capacity 的 RingBuffer
    public RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    //清空缓冲区
    public void clear() {
        writePos = 0;
        readPos = 0;
    }

    //判断缓冲区剩余容量
    public int remaining() {
        // Example with capacity 8: readPos 2 and writePos 5 leaves 5 bytes free. In the wrapped
        // case, readPos 6 and writePos 2 leaves 4 free, the gap between the two positions.
        if (readPos <= writePos) {
            return data.length - (writePos - readPos);
        } else {
            return readPos - writePos;
        }
    }

    //获取缓冲区中可读取的数据长度
    public int getAvailable() {
        // In the wrapped example above, 4 bytes are readable, at indexes 6, 7, 0 and 1.
        return data.length - remaining();
    }


    //RingBuffer的扩容
    private int grow(int newCapacity) {
        // The capacity doubles until it is large enough; for example, capacity 8 needing 12 grows
        // to 16.
        if (newCapacity <= data.length) return data.length;

        //容量按 2 倍递增，直到不小于 newCapacity
        int length = data.length;
        while (length < newCapacity) {
            length *= 2;
        }
        byte[] copyData = new byte[length];

        if (readPos == writePos) { //缓冲区没有数据（也可以当做缓冲区已满）
            readPos = 0;
            writePos = 0;
            data = copyData;
        } else if (readPos < writePos) {
            int dataLength = getAvailable();  //获取要拷贝数据的长度
            System.arraycopy(data, readPos, copyData, 0, dataLength); //将数据拷贝到扩容得数组中
            readPos = 0;
            writePos = dataLength;
            data = copyData;
        } else { //如果写数据的位置在读数据的前面

            //从readPos开始到数组的尾部有多少数据
            int lowerLen = data.length - readPos;
            //拷贝数据到新数组
            System.arraycopy(data, readPos, copyData, 0, lowerLen);
            //将数据填充到 第一阶段拷贝的数据后面
            System.arraycopy(data, 0, copyData, lowerLen, writePos);
            //计算填充数据后的结束位置
            writePos += lowerLen;
            // Example with capacity 8, readPos 6 and writePos 2: lowerLen is 2, the 4 bytes land
            // at indexes 0 to 3 of the new array, and writePos becomes 4.
            readPos = 0;
            data = copyData;
        }
        return data.length;
    }

    //将要写入的数据拷贝到缓冲区
    //从 buff copy数据 到 内部创建的数组缓冲区
    //如果缓冲区的容量不足，将会再次拷贝数据到扩容后的数组缓冲区
    public int write(byte[] buff, int offset, int length) {
        // Empty input or a zero length writes nothing and returns 0 before the arguments are
        // checked.
        if (buff == null || buff.length == 0 || length == 0) return 0;

        if (offset < 0 || length < 0 || (offset + length > buff.length)) {
            throw new IllegalArgumentException(String.format("params error , offset = %s,length = %s,data.length = %s", offset, length, buff.length));
        }

        // Example: capacity 8 holding 5 bytes has 3 free. Writing 3 bytes calls grow(8 + 0 + 1 =
        // 9), which gives 16.
        int remaining = remaining();
        if (length >= remaining) { //扩容，写满时 readPos == writePos 会被当成空缓冲区，所以至少留一个字节
            grow(data.length + (length - remaining) + 1);
        }

        // The branch is chosen after any grow, and grow always leaves the data unwrapped. Example
        // with capacity 8 and both positions at 6: writing 4 bytes puts 2 at indexes 6 and 7, the
        // other 2 wrap to 0 and 1, and writePos ends at 2.
        if (readPos <= writePos) {
            int min = Math.min(data.length - writePos, length);
            System.arraycopy(buff, offset, data, writePos, min);
            writePos += min;     //writePos可能到达缓冲区末尾

            //如果通过 System.arraycopy 拷贝数据后，发现buff数组还未拷贝完数据
            if (length > min) { //剩余部分从缓冲区头部开始写入
                System.arraycopy(buff, offset + min, data, 0, length - min);
                writePos = length - min;
            }
        } else {
            // Wrapped state: the free gap lies between writePos and readPos, and the grow check
            // guarantees the whole write fits in it.
            System.arraycopy(buff, offset, data, writePos, length);
            writePos += length;
        }

        return length;
    }


    //读取缓冲区数据，写入到 buff中
    public int read(byte[] buff) {
        // Fills buff from its start with up to buff.length bytes and advances the read position.
        return readInto(buff, 0, buff.length, false);
    }

    //peek为 true 表示只读取数据、不移动读位置，false 表示读取后移动读位置
    public int readInto(byte[] buff, int offset, int length, boolean peek) {
        if (buff == null || buff.length == 0 || length == 0) return 0;


        // Unlike write, an offset plus length past the end of buff is allowed; the copy is cut to
        // the room left in buff.
        if (offset < 0 || length < 0 || (offset >= buff.length)) {
            throw new IllegalArgumentException(String.format("params error , offset = %s,length = %s,buff.length = %s", offset, length, buff.length));
        }

        //要读的数据长度
        int readLength = Math.min(getAvailable(), length);
        //可以拷贝到目标字节数组的长度
        //可能出现 buff 的 剩余空间 小于 要求拷贝到的长度
        int byteCount = Math.min(buff.length - offset, readLength);

        // Returns 0 when nothing is readable.
        if (byteCount <= 0) return byteCount;

        if (readPos <= writePos) {
            System.arraycopy(data, readPos, buff, offset, byteCount);
            if (!peek) {
                readPos += byteCount;
            }
        } else {
            // Example with capacity 8, readPos 6 and writePos 2, reading 3 bytes: 2 come from
            // indexes 6 and 7, 1 from index 0, and readPos ends at 1.
            int min = Math.min(data.length - readPos, byteCount);
            System.arraycopy(data, readPos, buff, offset, min);
            if (!peek) {
                readPos += min;
            }

            if (min < byteCount) { //数据回绕到缓冲区头部，继续拷贝剩余部分
                System.arraycopy(data, 0, buff, offset + min, byteCount - min);
                if (!peek) {
                    readPos = byteCount - min;
                }
            }
        }
        return byteCount;
    }


}
