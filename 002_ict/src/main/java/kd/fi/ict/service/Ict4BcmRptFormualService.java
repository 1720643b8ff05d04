/*
 * Reads a JSON resource from the classpath and returns it as the text value of formula_def_list in
 * a new JSON object.
 */
package kd.fi.ict.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;

/**
 * 报表取数公式定义服务：公式及其参数的定义随本模块发布在 formula/formula_def.json 中
 */
public class Ict4BcmRptFormualService {

    private static final String FORMULA_DEF_FILE = "formula/formula_def.json";

    /**
     * 返回 {"formula_def_list": "公式定义列表的 JSON 文本"}，每个定义有 number 及其参数 param[].number
     */
    public String getFormulaDef() {
        // The resource is found through this class's loader and closed by try-with-resources, even
        // on failure.
        try (InputStream in = Ict4BcmRptFormualService.class.getClassLoader().getResourceAsStream(FORMULA_DEF_FILE)) {
            // A missing resource and an IOException both surface as IllegalStateException.
            if (in == null) {
                throw new IllegalStateException(FORMULA_DEF_FILE + " not found");
            }
            JSONObject result = new JSONObject();
            // Kept as a UTF-8 string, not parsed, so the value is JSON text inside JSON and the
            // reader must parse it again.
            result.put("formula_def_list", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return result.toJSONString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
