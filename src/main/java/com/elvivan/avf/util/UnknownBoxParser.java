/*
 * Parses ISO media boxes with the default property-driven parser, but swaps every box it reports
 * as unknown for a wrapper that tolerates truncated data. When an unknown box claims more content
 * than the data source still holds, the wrapper records where the box began and jumps to the end
 * of the data instead of reading it. Otherwise it parses normally.
 */
package com.elvivan.avf.util;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.PropertyBoxParserImpl;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.UnknownBox;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UnknownBoxParser extends PropertyBoxParserImpl {

    @Override
    public Box createBox(final String type, final byte[] userType, final String parent) {
        Box box = super.createBox(type, userType, parent);

        if (box instanceof UnknownBox) { // Unknown은 일단 패스
            box = new UnknownBox(type) {
                private long offset = 0;

                @Override
                public void parse(final DataSource dataSource, final ByteBuffer header, final long contentSize, final BoxParser boxParser) throws IOException {

                    // Example: with size 1000, position 900 and contentSize 500, remain is 100, so
                    // the truncated branch runs and the position becomes 1000.
                    long remain = dataSource.size() - dataSource.position();
                    if (contentSize > remain) { // read seek to end of file due to size is unknown
                        offset = (dataSource.position() - header.remaining());
                        dataSource.position(dataSource.size()); // to end of data
                    } else {
                        super.parse(dataSource, header, contentSize, boxParser);
                    }
                }

                @Override
                public long getOffset() {
                    // Stays 0 unless the truncated branch in parse ran.
                    return offset;
                }

                @Override
                public long getSize() {
                    return 0;
                }

                @Override
                protected long getContentSize() {
                    return 0;
                }

                @Override
                public boolean isParsed() {
                    return true;
                }

            };
        }
        return box;
    }
}
