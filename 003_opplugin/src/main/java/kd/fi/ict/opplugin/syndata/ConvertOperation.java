/*
 * Converts the amount and balance of unlinked reconciliation records into a chosen currency.
 * onPreparePropertys loads the fields that both phases read and write. For each record, the
 * validator checks that both orgs have a book for the record's book type, that their base
 * currencies differ and that status is "0", and it looks up the rate from the own base currency to
 * the target. beginOperationTransaction then writes the target currency, the converted values and
 * the convert flag, and saves. The target currency and rate table come from the option variables
 * concurrency and exratetable, and each record's rate passes between the phases by its id.
 */
package kd.fi.ict.opplugin.syndata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;
import kd.fi.ict.util.ICTUtils;

/**
 * <p>对账记录数据折算</p>
 */
public class ConvertOperation extends AbstractRelRecordServicePlugin {
    /**
     * Each record's rate by its id: the validator puts it, and beginOperationTransaction multiplies
     * the record by it.
     */
    private final Map<Object, BigDecimal> ownExchangeRate = new HashMap<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("concurrency");
        fieldKeys.add("convertamt");
        fieldKeys.add("convertamtbal");
        fieldKeys.add("isconvert");
        fieldKeys.add("amt");
        fieldKeys.add("amtbal");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("org");
        fieldKeys.add("oporg");
        fieldKeys.add("period");
        fieldKeys.add("status");
        fieldKeys.add("billno");
        fieldKeys.add("booktype");
        fieldKeys.add("bookeddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //获取单据数据包
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Both variables must be numeric strings, since Long.valueOf throws on a missing
                // or non-numeric value.
                Long exratetable=Long.valueOf(getOption().getVariableValue("exratetable"));
                Long concurrency=Long.valueOf(getOption().getVariableValue("concurrency"));
                //循环单据进行校验
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject dynamicObject = dataEntity.getDataEntity();
                    long orgid = dynamicObject.getLong("org.id");
                    String orgName = dynamicObject.getString("org.name");
                    long opporgid = dynamicObject.getLong("oporg.id");
                    String opporgName = dynamicObject.getString("oporg.name");
                    long booktypeid = dynamicObject.getLong("booktype.id");
                    //获取账簿信息
                    AccountBookInfo ownAccSys = AccSysUtil.getBookFromAccSys(orgid, booktypeid);
                    AccountBookInfo oppFromAccSys = AccSysUtil.getBookFromAccSys(opporgid, booktypeid);
                    // A record lacking a book on either side is refused; the next record is checked.
                    if(ownAccSys==null||oppFromAccSys==null){
                        addMessage(dataEntity, ResManager.loadKDString("根据组织及账簿类型获取账簿不存在，不允许折算。", "ConvertOperation_3", "fi-ict-opplugin", new Object[0]));
                        continue;
                    }
                    //获取账簿本位币
                    long ownBaseCurrencyId = ownAccSys.getBaseCurrencyId();
                    long oppBaseCurrencyId = oppFromAccSys.getBaseCurrencyId();
                    //本方与对方本位币一致时不允许折算
                    if(ownBaseCurrencyId==oppBaseCurrencyId){
                        addMessage(dataEntity, String.format(ResManager.loadKDString("本方组织【%1$s】、对方组织【%2$s】的本位币一致，不允许折算。","ConvertOperation_0", "fi-ict-opplugin", new Object[0]),orgName,opporgName));
                    } else {
                        String status=dynamicObject.getString("status");
                        // Only status "0" (not linked) may be converted.
                        if(!status.equals(CheckStatus.NONE.getValue())){
                            addMessage(dataEntity, String.format(ResManager.loadKDString("本方组织【%1$s】、对方组织【%2$s】不是未勾稽，不允许折算。","ConvertOperation_1", "fi-ict-opplugin", new Object[0]),orgName,opporgName));
                        }else{
                            // If the own base currency already is the target currency the rate is
                            // 1, so amounts keep their value.
                            if(ownBaseCurrencyId==concurrency){
                                ownExchangeRate.put(dynamicObject.getPkValue(), BigDecimal.ONE);
                            }else{
                                // Otherwise the rate from the own base currency to the target
                                // comes from the chosen rate table at the end date of the record's
                                // period.
                                Date periodEnddate=dynamicObject.getDate("period.enddate");
                                ownExchangeRate.put(dynamicObject.getPkValue(), ICTUtils.getExchangeRate(exratetable, ownBaseCurrencyId, concurrency, periodEnddate));
                                // A missing rate blocks this record through the validation
                                // message.
                                if (ownExchangeRate.get(dynamicObject.getPkValue()) == null) {
                                    addMessage(dataEntity, ResManager.loadKDString("汇率为空，不允许折算。","ConvertOperation_2", "fi-ict-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Long concurrency =Long.valueOf(getOption().getVariableValue("concurrency"));
        DynamicObject[] dataEntities =e.getDataEntities();
        for (DynamicObject dyn:dataEntities){
            // Each record is stamped with the target currency and marked converted before its
            // amounts are computed.
            dyn.set("concurrency", concurrency);//折算币别
            dyn.set("isconvert", true);//折算状态
            // The scale depends only on the target currency, so it is the same for every record.
            int currencyScale=ICTUtils.getCurrencyScale(concurrency);
            BigDecimal amt=dyn.getBigDecimal("amt");
            BigDecimal amtBal=dyn.getBigDecimal("amtbal");
            // Converted values are rate times original, e.g. rate 0.14 and amt 1000 give 140.
            BigDecimal convertAmt=ownExchangeRate.get(dyn.getPkValue()).multiply(amt);
            BigDecimal convertAmtBal=ownExchangeRate.get(dyn.getPkValue()).multiply(amtBal);
            // Rounded half up at the target currency's scale, so 140.125 at scale 2 becomes
            // 140.13.
            dyn.set("convertamt", convertAmt.setScale(currencyScale,BigDecimal.ROUND_HALF_UP));
            dyn.set("convertamtbal", convertAmtBal.setScale(currencyScale,BigDecimal.ROUND_HALF_UP));
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());//最近更新时间
        }
        // update writes the changed entities directly inside the operation transaction.
        SaveServiceHelper.update(dataEntities);
    }
}
