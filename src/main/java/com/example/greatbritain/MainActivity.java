/*
 * Shows a filterable list of 75 biology topics and opens ViewActivity for the tapped one. It also
 * runs Appodeal ads and a paid ad removal through PaymentsUtil. On first creation it checks for an
 * earlier purchase and offers to disable ads. Then, on every creation, it either initializes
 * Appodeal or hides the banner container, depending on PaymentsUtil.isPaymentComplete, and
 * onResume repeats that check. A single onPaymentCallback instance is passed to both checkPayment
 * and onActivityResult, so a success reported by either shows a thank-you toast and hides ads. Two
 * image buttons open a rating dialog and start the purchase.
 */
package com.example.greatbritain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.example.greatbritain.payments.PaymentsUtil;

import ru.galsalix.biology_app.R;

//Главный класс приложения со списком тем
public class MainActivity extends Activity {
    /**
     * Kept as a field rather than a local because onResume also hides it, not only onCreate.
     */
    View bannerLayout;
    //список тем
    private String[] topics = {
            "1. Растительная клетка, ее строение",
            "2. Корень",
            "3. Побег. Лист. Стебель",
            "4. Цветок - видоизмененный побег",
            "5. Размножение растений",
            "6. Опыление. Оплодотворение",
            "7. Строение семян. Прорастание и распространение",
            "8. Развитие растительного мира",
            "9. Водоросли",
            "10. Бактерии",
            "11. Лишайники", "12. Мхи",
            "13. Папоротники",
            "14. Хвощи и плауны",
            "15. Отдел Голосеменные",
            "16. Отдел Покрытосеменные, или цветковые растения",
            "17. Цветковые растения. Класс однодольные",
            "18. Цветковые растения. Класс двудольные",
            "19. Царство Грибы",
            "20. Общие сведения о животных. Одноклеточные",
            "21. Многоклеточные животные. Тип Кишечнополостные",
            "22. Тип Плоские черви",
            "23. Тип Круглые черви",
            "24. Тип Кольчатые черви",
            "25. Тип Моллюски",
            "26. Тип Членистоногие",
            "27. Класс Насекомые",
            "28. Тип Хордовые",
            "29. Надкласс Рыбы",
            "30. Класс Земноводные (Амфибии)",
            "31. Класс Пресмыкающиеся (Рептилии или Гады)",
            "32. Класс Птицы (Пернатые)",
            "33. Класс Млекопитающие (Звери)",
            "34. Эволюция животного мира",
            "35. Общий обзор организма человека",
            "36. Опорно-двигательная система человека",
            "37. Ткани, их строение и функции",
            "38. Мышцы. Их строение и функции",
            "39. Внутренняя среда организма",
            "40. Иммунитет",
            "41. Кровообращение. Лимфообращение",
            "42. Строение сердца",
            "43. Дыхание",
            "44. Газообмен в легких и тканях",
            "45. Пищеварение",
            "46. Размножение человека",
            "47. Выделение", "48. Кожа",
            "49. Железы внутренней секреции",
            "50. Нервная система человека",
            "51. Органы чувств (Анализаторы)",
            "52. Высшая нервная деятельность",
            "53. Общие биологические закономерности",
            "54. Основные положения клеточной теории, ее значение",
            "55. Химический состав клеток",
            "56. Обмен веществ и превращение энергии в клетке",
            "57. Фотосинтез",
            "58. Синтез белка",
            "59. Вирусы, их строение и функционирование",
            "60. Деление клеток - основа размножения и роста организмов",
            "61. Мейоз",
            "62. Половое и бесполое размножение организмов",
            "63. Эмбриональное развитие животных",
            "64. \u041ec\u043d\u043e\u0432\u044b генетики. Законы наследственности",
            "65. Половые хромосомы и аутосомы. Генотип",
            "66. Изменчивость, ее формы и значение",
            "67. Приспособленность организмов к среде обитания, ее причины",
            "68. Генетика и теория эволюции",
            "69. Додарвиновский период в развитии биологии",
            "70. Эволюционное учение Дарвина",
            "71. Антропогенез",
            "72. Основы селекции",
            "73. Основы экологии. Биогеоценоз",
            "74. Агроценоз",
            "75. Учение о биосфере"
    };
    private ListView listView;

    //При запуске активити
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, otherwise they find no views and the
        // listener setup fails.
        setContentView(R.layout.activity_main);

        bannerLayout = findViewById(R.id.bannerLayout);
        ImageButton buttonHeart = findViewById(R.id.buttonHeart);
        ImageButton buttonDollar = findViewById(R.id.buttonDollar);
        // These Appodeal settings are applied before Appodeal.initialize below, which runs only
        // when no purchase is recorded.
        Appodeal.disableNetwork(this, "cheetah");
        Appodeal.setBannerViewId(R.id.AdView);

        String appKey = "YOUR_APPODEAL_APP_KEY";
        Appodeal.setAutoCache(128, false);
        Appodeal.disableLocationPermissionCheck();

        // Saved instance state will be null during the first launch of an application
        if (savedInstanceState == null) {
            //Проверка на покупку
            PaymentsUtil.checkPayment(this, onPaymentCallback);
            PaymentsUtil.isPaymentComplete(getBaseContext());
            PaymentsUtil.askDisableAds(this);
        }

        // Unlike the block above, this check runs on every creation, including recreation after a
        // configuration change. When a purchase is recorded, Appodeal is never initialized in this
        // instance and the banner container is removed from the layout.
        if (!PaymentsUtil.isPaymentComplete(getBaseContext())) {
            //Инициализация Appodeal
            Appodeal.initialize(this, appKey, 5);
        } else {
            //Скрыть banner
            bannerLayout.setVisibility(View.GONE);
        }

        buttonHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so only its two buttons close it. The negative
                // button has a null listener, so it just dismisses, and only the positive button
                // leads to rateApp.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Оценка приложения")
                        .setMessage("Пожалуйста оцените приложение в GooglePlay")
                        .setCancelable(false)
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rateApp();
                            }
                        });
                alertDialog.show();
            }
        });

        // The purchase result comes back through onActivityResult, which hands it to PaymentsUtil
        // together with onPaymentCallback.
        buttonDollar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Начать покупку
                PaymentsUtil.startPayment(MainActivity.this);
            }
        });

        listView = findViewById(R.id.listView);
        // The adapter renders topics with the platform's one-line item layout. Enabling the text
        // filter lets typed text narrow the visible rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, topics);
        listView.setAdapter(adapter);
        //Включить фильтрацию списка
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //Обработчик нажатий
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //получаем номер выбранного элемента
                String itemNumber = String.valueOf(position);
                // The position is zero-based, so it is one less than the number in the topic
                // title. For example, tapping "3. Побег. Лист. Стебель" sends "2". It is passed as
                // a String under the key "defStrID", so ViewActivity has to read it with that key
                // and parse it back.
                Intent intent = new Intent();
                //создаем Intent для вызова по классу
                intent.setClass(MainActivity.this, ViewActivity.class);
                Bundle b = new Bundle();
                b.putString("defStrID", itemNumber);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Re-checked on every resume, so a purchase that completed while the activity was in the
        // background hides the banner the next time it comes to the front. Otherwise the ad is
        // shown again each time.
        if (!PaymentsUtil.isPaymentComplete(getBaseContext())) {
            //Показывать рекламу если не куплена версия без рекламы
            Appodeal.show(this, 64);
        } else {
            //скрыть рекламу
            bannerLayout.setVisibility(View.GONE);
        }
        super.onResume();
    }

    //Обработчик покупки
    final PaymentsUtil.OnPaymentCallback onPaymentCallback = new PaymentsUtil.OnPaymentCallback() {
        // Shared by the startup check and the activity-result path, so both report success through
        // the same code.
        @Override
        public void onPaymentSuccess() {
            // Skips the toast and hiding when the activity is already closing. The work is posted
            // with runOnUiThread so that it runs on the UI thread whichever thread calls
            // onPaymentSuccess.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //При покупке версии без рекламы показать сообщение и убрать рекламу
                        Toast.makeText(getApplicationContext(), "Спасибо за покупку!", Toast.LENGTH_LONG).show();
                        // Only hides the ad already on screen; it does not make bannerLayout GONE.
                        // The container is removed on the next onCreate or onResume, once
                        // isPaymentComplete reports true.
                        Appodeal.hide(MainActivity.this, 4);
                    }
                });
            }
        }
    };

    //оценка приложения через Google Play
    void rateApp() {
        // The installed package name identifies this app's page in the store, so the link needs no
        // hard-coded id.
        String appPackageName = getPackageName();
        try {
            // The market: scheme opens the store app directly. If no installed activity handles
            // it, startActivity throws ActivityNotFoundException.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // Fallback that opens the same store page over https, usually in a browser. This call
            // is not guarded, so if nothing can handle it either, the exception propagates.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    //Обработчик результатов
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, not only purchase results. PaymentsUtil receives the request
        // code and decides what to do, and it gets the same callback used at startup.
        PaymentsUtil.onActivityResult(this, requestCode, resultCode, data, onPaymentCallback);
    }
}
