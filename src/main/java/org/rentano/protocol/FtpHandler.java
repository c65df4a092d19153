/*
 * Downloads named files from an FTP server into an "ftp" folder under the process working
 * directory, then gunzips each one and returns its text. readData parses the config and builds a
 * client with createFtpClient, which connects, logs in, sets timeouts and selects binary mode. It
 * then lists the working directory and fetches only the entries whose names are in the requested
 * list. Results and errors are wrapped by MapTools.processSuccess and processFail, and the finally
 * block disconnects on every path once a client exists.
 */
package org.rentano.protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.rentano.utils.LogUtils;
import org.rentano.utils.MapTools;
import org.springframework.util.StringUtils;

public class FtpHandler {
    /**
     * Size of each read from the gzip stream while decompressing.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Config keys are host, port (default 21), username, password, timeOut in milliseconds
     * (default 120000, used for both connect and data timeouts) and encoding (default UTF-8); the
     * login result is checked by readData through the reply code.
     */
    private FTPClient createFtpClient(Map<String, Object> config) throws Exception {

        FTPClient ftp = new FTPClient();
        // 设置连接超时时间（毫秒）
        ftp.setConnectTimeout(Objects.nonNull(config.get("timeOut")) ? Integer.parseInt(Objects.toString(config.get("timeOut"))) : 120000);
        ftp.connect(Objects.toString(config.get("host")), Objects.nonNull(config.get("port")) ? Integer.parseInt(Objects.toString(config.get("port"))) : 21);
        ftp.login(Objects.toString(config.get("username")), Objects.toString(config.get("password")));
        ftp.setDataTimeout(Duration.ofMillis(Objects.nonNull(config.get("timeOut")) ? Integer.parseInt(Objects.toString(config.get("timeOut"))) : 120000));


        // 大块数据传输建议将缓冲区大小调整到 10MB 并关闭远程验证
        ftp.setBufferSize(1024 * 1024 * 10); // 10MB
        // Turning off remote verification lets data connections come from a host other than the
        // control connection's peer.
        ftp.setRemoteVerificationEnabled(false);

        // 设置getControlEncoding
        ftp.setControlEncoding(Objects.nonNull(config.get("encoding")) ? config.get("encoding").toString() : "UTF-8");
        // 设置文件传输模式为二进制文件
        ftp.setFileType(FTP.BINARY_FILE_TYPE);

        return ftp;
    }

    public Map<String, Object> readData(Object inFileName, String connectConfig) {
        Map<String, Object> connectConfigMaps = (Map<String, Object>) MapTools.strToObj(connectConfig);

        FTPClient ftp = null;
        try {
            // 拼接要获取的文件
            List<Object> fileList = new ArrayList<>();
            // A string is split on commas without trimming, so "a.gz, b.gz" looks for " b.gz"; a
            // list is used as is, and any other type leaves the list empty, so nothing matches.
            if (inFileName instanceof String) {
                String tpStr = (String) inFileName;
                fileList.addAll(Arrays.stream(tpStr.split(",")).toList());
            } else if (inFileName instanceof List<?>) {
                List<Object> tpList = (List<Object>) inFileName;
                fileList.addAll(tpList);
            }

            // Objects.toString turns a missing basePath into the text "null", which passes the
            // hasLength check below.
            String basePath = Objects.toString(connectConfigMaps.get("basePath"));

            // 初始化FTP
            ftp = createFtpClient(connectConfigMaps);

            // This is the reply to the last command sent, the login, so a rejected login is caught
            // here.
            int replyCode = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                System.out.println("未连接到FTP，用户名或密码错误。");
                ftp.logout();
                return MapTools.processFail("未连接到FTP，用户名或密码错误。");
            }

            // 修改当前路径 默认登录进来的路径即为basePath
            if (StringUtils.hasLength(basePath)) {
                ftp.changeWorkingDirectory(basePath);
            }
            // The listing uses whatever directory is current, whether or not the change above
            // succeeded.
            String rootPath = ftp.printWorkingDirectory();

            // 获取当前目录下全部文件
            FTPFile[] ftpFiles = ftp.listFiles(rootPath);
            if (ftpFiles.length == 0) {
                System.out.println("没有找到文件");
                ftp.logout();
                return MapTools.processFail("没有找到文件");
            }
            
            // 下载文件到本地
            List<File> files = new ArrayList<>();
            for (FTPFile ftpFile : ftpFiles) {

                String tpFileName = ftpFile.getName();
                System.out.println(tpFileName);

                // 判断要获取的文件是否存在
                if (fileList.contains(tpFileName)) {

                    // The local ftp folder must already exist, otherwise opening the stream throws
                    // and the read fails; files with the same name overwrite earlier downloads.
                    String path = System.getProperty("user.dir") +
                                  File.separator + "ftp" +
                                  File.separator + ftpFile.getName();
                    File targetFile = new File(path);
                    // A failed download fails the whole read.
                    files.add(targetFile);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                        // A refused transfer or an exception returns failure at once; files
                        // already downloaded stay on disk, and the finally block still
                        // disconnects.
                        if (!ftp.retrieveFile(ftpFile.getName(), fileOutputStream)) {
                            return MapTools.processFail("数据下载失败：".concat(ftpFile.getName()));
                        }
                    } catch (Exception e) {
                        System.out.println("数据下载异常".concat(LogUtils.getException(e)));
                        return MapTools.processFail("数据下载异常".concat(LogUtils.getException(e)));
                    }
                }
            }
            ftp.logout();

            // 解压文件
            List<String> fileContent = new ArrayList<>();
            for (File ftpFile : files) {

                // The path is rebuilt the same way as during the download, so it points at the
                // file just written.
                String path = System.getProperty("user.dir") +
                                                File.separator + "ftp" +
                                                File.separator + ftpFile.getName();
                File targetFile = new File(path);

                if (targetFile.exists()) {
                    // Each file must be gzip data; a corrupt or plain file is printed and skipped,
                    // so the result can hold fewer entries than were downloaded.
                    try (GZIPInputStream gzipInputStream = new GZIPInputStream(Files.newInputStream(targetFile.toPath()));
                         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[BUFFER_SIZE];
                        int len;
                        while ((len = gzipInputStream.read(buf, 0, BUFFER_SIZE)) != -1) {
                            baos.write(buf, 0, len);
                        }
                        fileContent.add(baos.toString(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        System.out.println("数据解压异常".concat(LogUtils.getException(e)));
                    }
                }
            }
            return MapTools.processSuccess(fileContent);
        } catch (Exception e) {
            // Catches errors from config parsing, connecting, login and listing, and reports them
            // as a failure.
            return MapTools.processFail("fpt读取文件异常".concat(LogUtils.getException(e)));
        } finally {
            try {
                if (null != ftp) {
                    // Disconnecting runs even after logout, closing the control socket on success
                    // and failure alike.
                    ftp.disconnect();
                }
            } catch (Exception ex) {
                System.out.println("ftp关闭时异常:".concat(ex.getMessage()));
            }

        }

    }

}
