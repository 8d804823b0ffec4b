/*
 * Holds a fixed JSON text shaped like a server reply: a "ret" code of 0, an empty "msg" and a
 * "data" array of three picture records whose keys match field names of ImgInfo.
 */
package com.prilario.app.dummy;

public class DummyContent {

    /**
     * The embedded newlines and leading spaces fall between JSON tokens, so the text still parses.
     * The records differ only in "no", the picURL of record 1 and the userID of record 2.
     */
    public static final String ShowImgsJson =
            "{\"ret\":0,\n"+
            "\"msg\":\"\",\n"+
            "\"data\": [\n"+
            "{\"no\":0,\"picID\":2342234,\"picURL\":\"http://sdfsdfsdfsdfsd.png\",\"userID\":545745,\n"+
                    "\"userName\":\"风流小探花\",\"userPic\":\"http://ex.com/23234.png\",\"time\":32154454,\n"+
                   " \"glassLabel\":\"酷炫墨镜\",\"glassID\":12324234,\"theme\":\"年轻时尚\",\n"+
                    "\"description\":\"时尚最刁的眼睛，速来试一试\",\"praiseNum\":100,\"commentNum\":50 },\n"+
            "{\"no\":1,\"picID\":2342234,\"picURL\":\"http://sdfsdfsdfsdfsd.pngu\",\"userID\":545745,\n"+
                    "\"userName\":\"风流小探花\",\"userPic\":\"http://ex.com/23234.png\",\"time\":32154454,\n"+
                   " \"glassLabel\":\"酷炫墨镜\",\"glassID\":12324234,\"theme\":\"年轻时尚\",\n"+
                   "\"description\":\"时尚最刁的眼睛，速来试一试\",\"praiseNum\":100,\"commentNum\":50 },\n"+

            "{\"no\":2,\"picID\":2342234,\"picURL\":\"http://sdfsdfsdfsdfsd.png\",\"userID\":45745,\n"+
                    "\"userName\":\"风流小探花\",\"userPic\":\"http://ex.com/23234.png\",\"time\":32154454,\n"+
                    " \"glassLabel\":\"酷炫墨镜\",\"glassID\":12324234,\"theme\":\"年轻时尚\",\n"+
                    "\"description\":\"时尚最刁的眼睛，速来试一试\",\"praiseNum\":100,\"commentNum\":50 }\n"+
            "]\n}\n";
}
