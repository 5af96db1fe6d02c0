/*
 * Queries and downloads files held in central folders through Api. loadFileData posts file_info
 * and reads the JSON reply. download calls Api.send directly, so the response body is copied
 * straight into a local file instead of first being read into memory.
 */
package kasa.library.api;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.core.JsonParser;

/**
 * Subory v adresaroch centraly.
 */
public final class ApiFiles
{
  private ApiFiles()
  {
  }

  /** Udaje o subore, null ak na centrale nie je. */
  public static DataFile loadFileData(Api api, String folder, String name) throws Exception
  {
    try (JsonParser json = api.post("file_info", g -> {
      g.writeStringField("folder", folder);
      g.writeStringField("name", name);
    })) {
      Values v = JsonUtils.jsonValues(json);
      // A reply without a time value means the file is not on the central server.
      if (v.getStrCanNull("time") == null)
        return null;
      DataFile df = new DataFile();
      // longValueExact throws ArithmeticException if the time has a fraction or does not fit in a
      // long.
      df.time = v.getNumberNotNull("time").longValueExact();
      return df;
    }
  }

  /** Stiahne subor z centraly do file. */
  public static void download(Api api, String folder, String name, File file) throws Exception
  {
    HttpURLConnection con = api.send("file_load", g -> {
      g.writeStringField("folder", folder);
      g.writeStringField("name", name);
    });
    try (InputStream is = con.getInputStream()) {
      // Api.send has already rejected any reply other than 200. An existing local file is
      // overwritten.
      Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    finally {
      con.disconnect();
    }
  }
}
