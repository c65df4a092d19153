/*
 * Saves an uploaded spreadsheet under the working directory's upload folder, then reads its first
 * sheet into a list of row maps keyed by the header row's text. The result uses the MapTools
 * shape: code "0" with the rows, or code "-1" with a message. A bad extension, a failed copy and a
 * parse error all return that fail map instead of throwing.
 */
package org.rentano.utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.stereotype.Component;

/**
 * Excel 导入：文件保存到 upload/，第一个工作表以表头行为键转为记录
 */
@Component
public class ImportExcelUtils {

    public Map<String, Object> upload(String fileName, InputStream inputStream, String userName) {
        String lowerName = Objects.toString(fileName, "").toLowerCase();
        // The check ignores case because the name is lowercased first; a null name becomes "" and
        // fails here.
        if (!lowerName.endsWith(".xls") && !lowerName.endsWith(".xlsx")) {
            return MapTools.processFail("只支持.xls或.xlsx文件：" + fileName);
        }
        // Name is user.dir/upload/[user_]millis_basename; getName drops any directory part, so
        // "a/b.xlsx" from user bob at millis 1700 gives upload/bob_1700_b.xlsx. The upload folder
        // must already exist, or the copy throws into the fail branch.
        File target = new File(System.getProperty("user.dir") + File.separator + "upload" + File.separator
                + (MapTools.isBlank(userName) ? "" : userName + "_") + System.currentTimeMillis() + "_" + new File(fileName).getName());
        try {
            Files.copy(inputStream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Opened read-only with no password; try-with-resources closes the workbook.
            try (Workbook workbook = WorkbookFactory.create(target, null, true)) {
                Sheet sheet = workbook.getSheetAt(0);
                DataFormatter formatter = new DataFormatter();
                Row header = sheet.getRow(sheet.getFirstRowNum());
                List<Map<String, Object>> rows = new ArrayList<>();
                // A null header row means an empty sheet and yields an empty list; null rows
                // inside the range are skipped.
                for (int rowIndex = sheet.getFirstRowNum() + 1; Objects.nonNull(header) && rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                    Row row = sheet.getRow(rowIndex);
                    if (Objects.isNull(row)) continue;
                    Map<String, Object> record = new LinkedHashMap<>();
                    for (int cellIndex = 0; cellIndex < header.getLastCellNum(); cellIndex++) {
                        String value = formatter.formatCellValue(row.getCell(cellIndex));
                        // DataFormatter returns cell text as Excel displays it, so numbers and
                        // dates arrive as strings; blank or missing cells become null, and a
                        // repeated header text overwrites the earlier column.
                        record.put(formatter.formatCellValue(header.getCell(cellIndex)), value.isEmpty() ? null : value);
                    }
                    // Rows whose every cell is blank are dropped.
                    if (record.values().stream().anyMatch(Objects::nonNull)) rows.add(record);
                }
                return MapTools.processSuccess(rows);
            }
        } catch (Exception e) {
            return MapTools.processFail("Excel解析失败：" + e.getMessage());
        }
    }
}
